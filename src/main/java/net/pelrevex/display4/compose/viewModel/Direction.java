/*
 * Four categories of message or entry, with a Kotlin entries list built once from values().
 */
package net.pelrevex.display4.compose.viewModel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Direction {
   SENT,
   RECEIVED,
   COMMAND,
   SYSTEM;

   private static final EnumEntries ENTRIES;

   static {
      ENTRIES = EnumEntriesKt.enumEntries(values());
   }
}
