/*
 * Immutable record of one incoming socket event: its name, an optional primary JSON value, and any
 * further JSON arguments in arrival order. SocketEventParser searches data first and then
 * extraArgs for a command payload, and getDataAsString renders data as plain text.
 */
package app.websocket;

import com.google.gson.JsonElement;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SocketEvent {
    private final JsonElement data;
    private final List<JsonElement> extraArgs;
    private final String name;

    /**
     * data may be null for an event with no payload, but name and extraArgs must be non-null.
     */
    public SocketEvent(String str, JsonElement jsonElement, List<JsonElement> list) {
        Intrinsics.checkNotNullParameter(str, "name");
        Intrinsics.checkNotNullParameter(list, "extraArgs");
        this.name = str;
        this.data = jsonElement;
        this.extraArgs = list;
    }

    /**
     * Null data and JSON null both give an empty string. A primitive gives its raw text without
     * JSON quoting, so the string "ok" gives ok and the number 5 gives 5. Objects and arrays give
     * compact JSON such as {"a":1}.
     */
    public final String getDataAsString() {
        if (this.data == null || this.data.isJsonNull()) {
            return "";
        }
        if (this.data.isJsonPrimitive()) {
            String asString = this.data.getAsString();
            Intrinsics.checkNotNullExpressionValue(asString, "getAsString(...)");
            return asString;
        }
        String jsonElement = this.data.toString();
        Intrinsics.checkNotNullExpressionValue(jsonElement, "toString(...)");
        return jsonElement;
    }

    public final JsonElement getData() {
        return this.data;
    }

    public final List<JsonElement> getExtraArgs() {
        return this.extraArgs;
    }

    public final String getName() {
        return this.name;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SocketEvent)) {
            return false;
        }
        SocketEvent socketEvent = (SocketEvent) obj;
        if (!Intrinsics.areEqual((Object) this.name, (Object) socketEvent.name) || !Intrinsics.areEqual((Object) this.data, (Object) socketEvent.data) || !Intrinsics.areEqual((Object) this.extraArgs, (Object) socketEvent.extraArgs)) {
            return false;
        }
        return true;
    }

    /**
     * Null data contributes 0, which agrees with equals treating two null data values as equal.
     */
    public int hashCode() {
        int hashCode = this.name.hashCode() * 31;
        JsonElement jsonElement = this.data;
        return ((hashCode + (jsonElement == null ? 0 : jsonElement.hashCode())) * 31) + this.extraArgs.hashCode();
    }

    public String toString() {
        return "SocketEvent(name=" + this.name + ", data=" + this.data + ", extraArgs=" + this.extraArgs + ")";
    }
}
