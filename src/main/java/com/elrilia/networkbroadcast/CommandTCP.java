/*
 * Commands a MessageTCP can carry, each holding its wire string in value; MessageTCP reads a
 * missing command as INFO.
 */
package com.elrilia.networkbroadcast;

import org.jetbrains.annotations.NotNull;

public enum CommandTCP {
   INFO("info"),
   SYNC("sync"),
   REBOOT("reboot"),
   REQUEST_FILE("requestFile"),
   ADVICE_FILE("adviceFile"),
   INTERNAL_BROADCAST("internalBroadcast");


   @NotNull
   private final String value;

   private CommandTCP(String value) {
      this.value = value;
   }

   @NotNull
   public final String getValue() {
      return this.value;
   }
}
