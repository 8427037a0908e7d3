/*
 * Message direction, IN or OUT, each holding an integer value.
 */
package com.elrilia.networkbroadcast;

public enum TypeTCP {
   IN(0),
   OUT(2);

   private final int value;

   private TypeTCP(int value) {
      this.value = value;
   }

   public final int getValue() {
      return this.value;
   }
}
