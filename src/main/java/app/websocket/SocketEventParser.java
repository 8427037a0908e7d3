/*
 * Turns a SocketEvent into a ServerCommand when one of its arguments is a JSON object, given
 * either directly or as JSON text, with a non-blank string command member. parse tries data first
 * and then extraArgs in order, and the first argument that yields an object is kept. The command
 * is then read from that object alone, and the result takes the event's name. A missing piece or a
 * thrown exception yields null.
 */
package app.websocket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SocketEventParser {
    public static final SocketEventParser INSTANCE = new SocketEventParser();

    // Accepts a JSON object, or a string that holds a JSON object.
    private final JsonObject extractPayload(JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonObject()) {
            return jsonElement.getAsJsonObject();
        }
        // Numbers, booleans, arrays and strings that are not JSON give null, so the caller moves
        // on to the next candidate.
        if (!jsonElement.isJsonPrimitive() || !jsonElement.getAsJsonPrimitive().isString()) {
            return null;
        }
        String asString = jsonElement.getAsString();
        Intrinsics.checkNotNullExpressionValue(asString, "getAsString(...)");
        String obj = StringsKt.trim((CharSequence) asString).toString();
        // The brace check skips ordinary text. A string like "{oops}" still passes it, JsonParser
        // then throws, and the catch in parse turns that into a null result.
        if (!StringsKt.startsWith(obj, "{", false) || !StringsKt.endsWith(obj, "}", false)) {
            return null;
        }
        JsonElement parseString = JsonParser.parseString(obj);
        if (!parseString.isJsonObject()) {
            parseString = null;
        }
        if (parseString != null) {
            return parseString.getAsJsonObject();
        }
        return null;
    }

    private SocketEventParser() {
    }

    public final ServerCommand parse(SocketEvent socketEvent) {
        Intrinsics.checkNotNullParameter(socketEvent, "event");
        ServerCommand serverCommand = null;
        try {
            JsonObject extractPayload = extractPayload(socketEvent.getData());
            // Only the first argument that yields an object is used, and later arguments are not
            // checked even if that object has no command.
            if (extractPayload == null) {
                Iterator it = socketEvent.getExtraArgs().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        extractPayload = null;
                        break;
                    }
                    extractPayload = INSTANCE.extractPayload((JsonElement) it.next());
                    if (extractPayload != null) {
                        break;
                    }
                }
            }
            // The "command" key is matched case-insensitively.
            JsonElement jsonElement = null;
            Set entrySet = extractPayload != null ? extractPayload.entrySet() : null;
            if (entrySet != null) {
                Map.Entry entry = null;
                Iterator it2 = entrySet.iterator();
                while (it2.hasNext()) {
                    Map.Entry next = (Map.Entry) it2.next();
                    // Members are checked in the object's own order and the first match wins, so
                    // with both "Command" and "command" present the earlier one is used.
                    if (StringsKt.equals((String) next.getKey(), "command", true)) {
                        entry = next;
                        break;
                    }
                }
                if (entry != null) {
                    jsonElement = (JsonElement) entry.getValue();
                }
            }
            String str = null;
            if (jsonElement != null && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                String asString = jsonElement.getAsString();
                if (asString != null) {
                    str = StringsKt.trim((CharSequence) asString).toString();
                }
            }
            // For example, data {"Command":"  play "} gives command play with the whole object as
            // payload. A command of only spaces trims to empty and yields null, as does a
            // non-string value such as 5.
            if (extractPayload != null && str != null && str.length() != 0) {
                serverCommand = new ServerCommand(str, extractPayload, socketEvent.getName());
            }
        } catch (Exception e) {
            // Malformed events yield no command.
        }
        return serverCommand;
    }
}
