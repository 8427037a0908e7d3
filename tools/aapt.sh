#!/bin/sh
# Builds R.java and the resource APK with Debian's aapt from the app's res and every AAR's res.
# usage: aapt.sh <build dir> <framework-res.apk>
set -e
b="$1"; res=''; pk=''
for d in "$b"/aars/*.aar.d; do
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk="$pk:$p"
done
rm -rf "$b/generated-sources/r"; mkdir -p "$b/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I "$2" --extra-packages "${pk#:}" -J "$b/generated-sources/r" -F "$b/resources.apk"
# android:lStar (API 31) is dropped from the libraries' attrs, but androidx.core reads
# R.styleable.ColorStateListItem_android_lStar: it is given the index of the library's own lStar.
find "$b/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' {} +
