/*
 * Finds a map value by a loosely matched string key. Both the stored key and the wanted name are
 * reduced to lower-cased letters and digits, and the first entry whose reduced key equals the
 * reduced name wins. The class holds no state.
 */
package app.network;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class LooseKeyLookup {
   public static final LooseKeyLookup INSTANCE = new LooseKeyLookup();

   private LooseKeyLookup() {
   }

   // returns the value of the first entry whose key matches the name after normalization
   public static final String findValueByName(Map map, String expectedKey) throws IOException {
      // A null map gives null, the same result as no match.
      Set entries = map != null ? map.entrySet() : null;
      if (entries != null) {
         Iterator iterator = entries.iterator();

         Object found;
         while (true) {
            if (iterator.hasNext()) {
               Object element = iterator.next();
               Entry candidate = (Entry)element;
               // Keys are cast to String, so a map with non-String keys throws ClassCastException
               // here. When several keys reduce to the same text, the map's iteration order
               // decides which entry wins.
               if (!matches((String)candidate.getKey(), expectedKey)) {
                  continue;
               }

               found = element;
               break;
            }

            found = null;
            break;
         }

         Entry match = (Entry)found;
         if (match != null) {
            return (String)match.getValue();
         }
      }

      return null;
   }

   public static final boolean matches(String actual, String expected) throws IOException {
      String normalizedActual = normalize(actual);
      String normalizedExpected = normalize(expected);
      // "Content-Type" and "content_type" both become "contenttype" and match. An expected name
      // with no letters or digits never matches, even against a key that also normalizes to empty.
      return normalizedExpected.length() > 0 && normalizedActual.equals(normalizedExpected);
   }

   // keeps only letters and digits, lower-cased
   public static final String normalize(String value) throws IOException {
      if (value == null) {
         value = "";
      }

      StringBuilder sb = new StringBuilder();
      int i = 0;

      for(int length = value.length(); i < length; ++i) {
         char ch = value.charAt(i);
         if (Character.isLetterOrDigit(ch)) {
            sb.append(ch);
         }
      }

      String collected = sb.toString();
      // Locale.ROOT keeps the lower-casing the same whatever the device language is.
      Locale locale = Locale.ROOT;
      String lowered = collected.toLowerCase(locale);
      return lowered;
   }
}
