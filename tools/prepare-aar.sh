#!/bin/sh
# Unpacks one AAR ($1) for the Maven build: its classes go to $2 (target/classes); its resources
# are made readable for Debian's aapt (Android 10): no folders for API 30 and up, <id name=""/> items, macros expanded in place,
# no attributes newer than API 29 or framework attributes given a format again, no percent
# dimens, and ids that layouts name before they define them.
set -e
aar="$1"; classes="$2"; d="$aar.d"
rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
[ -d "$d/res" ] || exit 0
find "$d/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
macros="$d/macros.sed"
cat "$d"/res/values*/*.xml 2>/dev/null | sed -n 's/.*<macro name="\([^"]*\)">\([^<]*\)<\/macro>.*/s|@macro\/\1\\([<"]\\)|\2\\1|g/p' > "$macros"
find "$d/res" -name '*.xml' -exec sed -i \
  -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
  -e '/android:lStar/d' -e '/<macro name=/d' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' \
  -e 's/\(<dimen name="[^"]*">[0-9.]*\)%</\1dp</' {} +
find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
if [ -s "$macros" ]; then
  find "$d/res" -name '*.xml' -exec sed -i -f "$macros" {} +
  find "$d/res" -name '*.xml' -exec sed -i -f "$macros" {} +
fi
