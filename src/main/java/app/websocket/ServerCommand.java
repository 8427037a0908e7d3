/*
 * Immutable value holding a command name, the JSON object it was read from, and the name of the
 * event that carried it. Instances come from Factory.fromEvent, which hands the event to
 * SocketEventParser. Equality and hashing cover all three fields, and the payload is compared by
 * JSON content.
 */
package app.websocket;

import com.google.gson.JsonObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ServerCommand {
    public static final int $stable = 8;
    public static final Factory Companion = new Factory(null);
    private final String command;
    private final String event;
    private final JsonObject payload;

    public final String getCommand() {
        return this.command;
    }

    public final JsonObject getPayload() {
        return this.payload;
    }

    /**
     * Parameters come in the order command, payload, event, and a null in any of them makes the
     * check throw.
     */
    public ServerCommand(String str, JsonObject jsonObject, String str2) {
        Intrinsics.checkNotNullParameter(str, "command");
        Intrinsics.checkNotNullParameter(jsonObject, "payload");
        Intrinsics.checkNotNullParameter(str2, "event");
        this.command = str;
        this.payload = jsonObject;
        this.event = str2;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerCommand)) {
            return false;
        }
        ServerCommand serverCommand = (ServerCommand) obj;
        if (!Intrinsics.areEqual((Object) this.command, (Object) serverCommand.command) || !Intrinsics.areEqual((Object) this.payload, (Object) serverCommand.payload) || !Intrinsics.areEqual((Object) this.event, (Object) serverCommand.event)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return (((this.command.hashCode() * 31) + this.payload.hashCode()) * 31) + this.event.hashCode();
    }

    public String toString() {
        return "ServerCommand(command=" + this.command + ", payload=" + this.payload + ", event=" + this.event + ")";
    }

    public static final class Factory {
        private Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Returns null for any event the parser rejects, so the result must be checked before use.
         */
        public final ServerCommand fromEvent(SocketEvent socketEvent) {
            Intrinsics.checkNotNullParameter(socketEvent, "event");
            return SocketEventParser.INSTANCE.parse(socketEvent);
        }
    }
}
