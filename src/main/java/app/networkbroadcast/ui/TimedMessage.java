/*
 * Value type that pairs a MessageTCP with a string key and a millisecond timestamp; equality,
 * hashing and text form are all built from these three fields.
 */
package app.networkbroadcast.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.elrilia.networkbroadcast.MessageTCP;

public final class TimedMessage {

    private final String key;
    private final MessageTCP message;
    private final long timestamp;

    public TimedMessage(String key, MessageTCP message, long timestamp) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(message, "message");
        this.key = key;
        this.message = message;
        this.timestamp = timestamp;
    }

    // Uses the current time as timestamp when bit 4 of the mask is set
    public TimedMessage(String key, MessageTCP message, long timestamp, int mask, DefaultConstructorMarker constructorMarker) {
        // Other mask bits are ignored: mask 6 includes the value 4 and takes the current time,
        // while mask 3 keeps the passed timestamp.
        this(key, message, (mask & 4) != 0 ? System.currentTimeMillis() : timestamp);
    }

    public final MessageTCP getMessage() {
        return this.message;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimedMessage)) {
            return false;
        }
        TimedMessage timedMessageTCP = (TimedMessage) other;
        // Two messages that differ only in timestamp are not equal, so the same key and message
        // recorded twice stay distinct.
        if (!Intrinsics.areEqual(this.key, timedMessageTCP.key) || !Intrinsics.areEqual(this.message, timedMessageTCP.message) || this.timestamp != timedMessageTCP.timestamp) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination of key, message and timestamp, consistent with
        // equals.
        return (((this.key.hashCode() * 31) + this.message.hashCode()) * 31) + Long.hashCode(this.timestamp);
    }

    @Override
    public String toString() {
        // The text uses the prefix TimedMessageTCP rather than the class name.
        return "TimedMessageTCP(key=" + this.key + ", message=" + this.message + ", timestamp=" + this.timestamp + ")";
    }
}
