/*
 * Network message model exchanged between devices, serialised with Gson and carrying sender ip and
 * port, direction, command, a response flag, a JSON payload, text and a protocol version.
 * Companion converts it to and from wire JSON: outbound messages carry each descriptive key plus
 * its legacy short twin, and inbound text is bound directly when it has a type key, or otherwise
 * renamed from short keys, including inside an object classObject, before binding. Builder fills
 * in the local IP address and a port from the running ServerService, using port 0 when none is
 * available. Getters substitute INFO and IN for a null command or type.
 */
package com.elrilia.networkbroadcast;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public final class MessageTCP {

   public static final int CURRENT_PROTOCOL_VERSION = 1;

   @NotNull
   public static final Companion Companion = new Companion(null);

   /**
    * Short JSON keys of the legacy wire format, keyed by the descriptive names used via
    * {@code @SerializedName}. These constants let the wire adapter both read messages in
    * that format and write messages that peers using it can understand.
    */
   private static final Map<String, String> LEGACY_DISPLAY4_306_FIELD_ALIASES =
      MapsKt.mapOf(TuplesKt.to("ip", "a"),
         TuplesKt.to("port", "b"),
         TuplesKt.to("type", "c"),
         TuplesKt.to("isNeededResponse", "d"),
         TuplesKt.to("command", "e"),
         TuplesKt.to("classObject", "f"),
         TuplesKt.to("message", "g"));

   /** Reverse lookup of {@link #LEGACY_DISPLAY4_306_FIELD_ALIASES}: short key → descriptive name. */
   private static final Map<String, String> LEGACY_DISPLAY4_306_FIELD_ALIASES_REVERSE;

   static {
      // The forward map's short keys are all distinct, so inverting it loses nothing; for example
      // "c" maps back to "type".
      Map<String, String> reverse = new LinkedHashMap<>();
      for (Map.Entry<String, String> entry : LEGACY_DISPLAY4_306_FIELD_ALIASES.entrySet()) {
         reverse.put(entry.getValue(), entry.getKey());
      }
      LEGACY_DISPLAY4_306_FIELD_ALIASES_REVERSE = reverse;
   }

   /** Short keys inside the classObject of legacy messages, mapped to their descriptive names. */
   private static final Map<String, String> LEGACY_DISPLAY4_306_INFORMATION_DEVICE_ALIASES_REVERSE =
      MapsKt.mapOf(TuplesKt.to("a", "enrollmentCode"),
         TuplesKt.to("b", "locationKey"),
         TuplesKt.to("c", "locationCode"),
         TuplesKt.to("d", "locationId"),
         TuplesKt.to("e", "fixtureCode"),
         TuplesKt.to("f", "fixtureId"),
         TuplesKt.to("g", "positionId"),
         TuplesKt.to("h", "positionCode"),
         TuplesKt.to("i", "campaignId"));


   /**
    * Gson skips null fields by default, so a null ip, type, classObject, message or command
    * produces neither its descriptive nor its short key in toWireJson.
    */
   @SerializedName("ip")
   @Nullable
   private String ip;
   @SerializedName("port")
   private int port;

   @SerializedName("type")
   @Nullable
   private TypeTCP type;
   @SerializedName("isNeededResponse")
   private boolean isNeededResponse;

   @SerializedName("classObject")
   @Nullable
   private JsonElement classObject;
   @SerializedName("message")
   @Nullable
   private String message;

   @SerializedName("command")
   @Nullable
   private CommandTCP command;
   /**
    * Not in the legacy alias map, so toWireJson writes it only under its descriptive name.
    */
   @SerializedName("protocolVersion")
   private int protocolVersion;


   /**
    * A null command reads as INFO, so callers see INFO even when parsed JSON had no command key.
    */
   @NotNull
   public final CommandTCP getCommand() {
      CommandTCP command = this.command;
      return command == null ? CommandTCP.INFO : command;
   }

   @Nullable
   public final String getMessage() {
      return this.message;
   }

   public final void setMessage(@Nullable String message) {
      this.message = message;
   }

   @Nullable
   public final JsonElement getClassObject() {
      return this.classObject;
   }

   public final void setClassObject(@Nullable JsonElement classObject) {
      this.classObject = classObject;
   }

   /**
    * Same fallback for direction: a null type reads as IN.
    */
   @NotNull
   public final TypeTCP getType() {
      TypeTCP type = this.type;
      return type == null ? TypeTCP.IN : type;
   }

   public final int getProtocolVersion() {
      return this.protocolVersion;
   }

   public final void setProtocolVersion(int protocolVersion) {
      this.protocolVersion = protocolVersion;
   }

   @Nullable
   public final String ip() {
      return this.ip;
   }

   public final int port() {
      return this.port;
   }

   public final boolean isNeededResponse() {
      return this.isNeededResponse;
   }

   public final void setCommand(@NotNull CommandTCP command) {
      Intrinsics.checkNotNullParameter(command, "<set-?>");
      this.command = command;
   }

   public final void setNeededResponse(boolean neededResponse) {
      this.isNeededResponse = neededResponse;
   }

   /**
    * Sets command to INFO and protocolVersion to 1; Builder.build overrides the command
    * afterwards.
    */
   public MessageTCP(String ip, int port, TypeTCP type, boolean isNeededResponse, JsonElement classObject, String message) {
      this.ip = ip;
      this.port = port;
      this.type = type;
      this.isNeededResponse = isNeededResponse;
      this.classObject = classObject;
      this.message = message;
      this.command = CommandTCP.INFO;
      this.protocolVersion = 1;
   }

   /**
    * Bits of mask replace arguments with defaults: 1 nulls ip, 4 sets type to IN, 16 nulls
    * classObject and 32 nulls message. For example, mask 48 keeps ip and type but drops both
    * payloads. port and isNeededResponse are always taken as given.
    */
   public MessageTCP(String ip, int port, TypeTCP type, boolean isNeededResponse, JsonElement classObject, String message, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? null : ip, port, (mask & 4) != 0 ? TypeTCP.IN : type, isNeededResponse, (mask & 16) != 0 ? null : classObject, (mask & 32) != 0 ? null : message);
   }

   // Kotlin reads MessageTCP.Companion as the nested class, so it calls the adapters through these.
   public static String toWireJson(@NotNull MessageTCP message) { return Companion.toWireJson(message); }

   public static MessageTCP fromWireJson(@Nullable String legacyWireMessage) { return Companion.fromWireJson(legacyWireMessage); }

   /** Wire-format adapters between {@link MessageTCP} and its JSON form, accepting both descriptive
    * and legacy short field names. Use {@link #toWireJson} for outbound and {@link #fromWireJson}
    * for inbound messages. */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /** Serialise a [MessageTCP] to its wire JSON, adding the legacy short keys next to the
       * descriptive ones so that peers using the legacy format can read it too. */
      @NotNull
      public final String toWireJson(@NotNull MessageTCP message) {
         Intrinsics.checkNotNullParameter(message, "message");
         Gson gson = new Gson();
         // At this point the tree holds only descriptive keys, since each field's @SerializedName
         // matches its alias-map key.
         JsonObject json = gson.toJsonTree(message).getAsJsonObject();

         for (Map.Entry<String, String> entry : MessageTCP.LEGACY_DISPLAY4_306_FIELD_ALIASES.entrySet()) {
            String descriptiveName = (String) entry.getKey();
            String shortKey = (String) entry.getValue();
            // A short key is added as a copy of the descriptive value only when it is absent, so a
            // tree with "port":5 gains "b":5 beside it.
            if (json.has(descriptiveName) && !json.has(shortKey)) {
               json.add(shortKey, json.get(descriptiveName));
            }
         }

         String payload = gson.toJson(json);
         Intrinsics.checkNotNullExpressionValue(payload, "toJson(...)");
         return payload;
      }

      /**
       * Parse a wire JSON message into a [MessageTCP], accepting both the modern descriptive
       * field names and the legacy short keys. Returns null if the payload is empty or
       * can't be parsed.
       */
      @Nullable
      public final MessageTCP fromWireJson(@Nullable String legacyWireMessage) {
         // Null and empty input return null without logging; other text that fails to parse
         // returns null after the catch below logs it.
         if (legacyWireMessage == null || legacyWireMessage.length() == 0) {
            return null;
         }
         try {
            Gson gson = new Gson();
            JsonObject asJsonObject = (JsonObject) gson.fromJson(
               legacyWireMessage, JsonObject.class);
            // Gson yields null for input such as the JSON literal null, which is passed back as
            // null.
            if (asJsonObject == null) {
               return null;
            }
            // Only the presence of the type key decides the path, so the a–g duplicates written by
            // toWireJson need no handling here, and classObject sub-keys are bound as they stand.
            if (asJsonObject.has("type")) {
               // Already descriptive — Gson binds directly, unknown fields are ignored.
               return (MessageTCP) gson.fromJson((JsonElement) asJsonObject, MessageTCP.class);
            }

            // Legacy path: rename top-level keys.
            JsonObject renamed = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : asJsonObject.entrySet()) {
               String key = (String) entry.getKey();
               JsonElement value = (JsonElement) entry.getValue();
               // Keys with no alias keep their name, so descriptive keys mixed into a legacy
               // message pass through; for example {"c":"OUT","g":"hi"} becomes
               // {"type":"OUT","message":"hi"}.
               String descriptive = (String) MessageTCP.LEGACY_DISPLAY4_306_FIELD_ALIASES_REVERSE.get(key);
               renamed.add(descriptive != null ? descriptive : key, value);
            }

            // A legacy classObject carries short sub-keys as well.
            JsonElement legacyClassObject = renamed.get("classObject");
            // Only an object classObject is renamed; arrays, primitives and JSON null are left
            // unchanged.
            if (legacyClassObject != null && legacyClassObject.isJsonObject()) {
               JsonObject informationDeviceRenamed = new JsonObject();
               for (Map.Entry<String, JsonElement> entry : legacyClassObject.getAsJsonObject().entrySet()) {
                  String key = (String) entry.getKey();
                  JsonElement value = (JsonElement) entry.getValue();
                  String descriptive = (String)
                     MessageTCP.LEGACY_DISPLAY4_306_INFORMATION_DEVICE_ALIASES_REVERSE.get(key);
                  informationDeviceRenamed.add(descriptive != null ? descriptive : key, value);
               }
               // Adding under the same key replaces the original classObject in renamed.
               renamed.add("classObject", informationDeviceRenamed);
            }

            // Gson binds the type value by enum constant name, such as "OUT", not by TypeTCP's
            // integer value.
            return (MessageTCP) gson.fromJson((JsonElement) renamed, MessageTCP.class);
         } catch (Exception parseFailed) {
            Timber.Forest.tag("Broadcast").e(parseFailed,
               "fromWireJson failed to parse: " + legacyWireMessage);
            return null;
         }
      }
   }

   /**
    * Collects message fields and reads the sender address when it is constructed. Each build call
    * makes a new message, and all of those messages share the same classObject reference.
    */
   public static final class Builder {
      private boolean isNeededResponse;

      @NotNull
      private CommandTCP command;

      @Nullable
      private JsonElement classObject;

      @Nullable
      private TypeTCP type;

      @Nullable
      private String message;

      @Nullable
      private String ip;

      private int port;

      public Builder(boolean neededResponse, @NotNull CommandTCP command, @Nullable JsonElement classObject,
                     @Nullable TypeTCP type, @Nullable String message) {
         Intrinsics.checkNotNullParameter(command, "command");
         this.isNeededResponse = neededResponse;
         this.command = command;
         this.classObject = classObject;
         this.type = type;
         this.message = message;
         NetworkUtils.Companion companion = NetworkUtils.Companion;
         BroadcastApplication.InstanceAccessor accessor = BroadcastApplication.Companion;
         // ip and port are read once here, not in build, so a Builder kept across a network change
         // still carries the old address.
         this.ip = companion.getLocalIpAddress(accessor.get());
         ServerService serverService = accessor.get().getServerService();
         // port is 0 while no ServerService is available; otherwise it is whatever that service's
         // getClientCount reports.
         this.port = serverService != null ? serverService.getClientCount() : 0;
      }

      /**
       * Bit 8 of mask nulls type and bit 16 nulls message; for example mask 24 leaves both absent,
       * and build then uses IN.
       */
      public Builder(boolean neededResponse, CommandTCP command, JsonElement classObject,
                     TypeTCP type, String message, int mask, DefaultConstructorMarker marker) {
         this(neededResponse, command, classObject, (mask & 8) != 0 ? null : type, (mask & 16) != 0 ? null : message);
      }


      /**
       * Replaces any message passed to the constructor and returns this for chaining.
       */
      @NotNull
      public final Builder message(@NotNull String message) {
         Intrinsics.checkNotNullParameter(message, "message");
         this.message = message;
         return this;
      }

      public final MessageTCP build() {
         String ip = this.ip;
         int port = this.port;
         TypeTCP type = this.type;
         // A null type becomes IN here, so built messages always carry an explicit direction.
         if (type == null) {
            type = TypeTCP.IN;
         }
         MessageTCP tcp = new MessageTCP(ip, port, type, this.isNeededResponse, this.classObject, this.message);
         // command is set after construction because the constructor always sets INFO.
         tcp.setCommand(this.command);
         return tcp;
      }
   }


}
