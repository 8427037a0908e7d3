/*
 * Immutable value record for one chat log entry: an id, a Direction, an event name, the text, a
 * timestamp and an optional command string. Equality, hashing and the string form each cover all
 * six fields, so two entries with the same id but different text are unequal.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.pelrevex.display4.compose.viewModel.Direction;

public final class ChatMessage {
    private final long id;
    private final Direction direction;
    private final String event;
    private final String text;
    private final long time;
    private final String command;

    public ChatMessage(long id, Direction direction, String event, String text, long time, String command) {
        this.id = id;
        this.direction = direction;
        this.event = event;
        this.text = text;
        this.time = time;
        this.command = command;
    }

    // Default-argument constructor: bit 0x10 sets time to now, bit 0x20 sets command to null
    public ChatMessage(long id, Direction direction, String event, String text, long time, String command, int defaultsMask, DefaultConstructorMarker marker) {
        // Example: ChatViewModel passes mask 16 (0x10) with time 0, so time becomes the current
        // wall-clock milliseconds; bit 0x20 is clear, so the given command, possibly null, is
        // kept.
        this(id, direction, event, text, (defaultsMask & 0x10) != 0 ? System.currentTimeMillis() : time, (defaultsMask & 0x20) != 0 ? null : command);
    }

    public final String getCommand() {
        return this.command;
    }

    public final Direction getDirection() {
        return this.direction;
    }

    public final String getEvent() {
        return this.event;
    }

    public final long getId() {
        return this.id;
    }

    public final String getText() {
        return this.text;
    }

    public final long getTime() {
        return this.time;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChatMessage)) {
            return false;
        }
        ChatMessage that = (ChatMessage) other;
        // Fields are compared in declaration order; event, text and command use a null-safe
        // comparison, while direction is compared by identity.
        if (this.id != that.id) {
            return false;
        }
        if (this.direction != that.direction) {
            return false;
        }
        if (!Intrinsics.areEqual(this.event, that.event)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.text, that.text)) {
            return false;
        }
        if (this.time != that.time) {
            return false;
        }
        if (!Intrinsics.areEqual(this.command, that.command)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31; only command is null-checked
        // here, and it adds 0 when null.
        int result = ((((Long.hashCode(this.id) * 31 + this.direction.hashCode()) * 31 + this.event.hashCode()) * 31 + this.text.hashCode()) * 31
                + Long.hashCode(this.time)) * 31;
        String command = this.command;
        return result + (command == null ? 0 : command.hashCode());
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, so the string form of each entry shows its id
        // and raw timestamp.
        return "ChatMessage(id=" + this.id + ", direction=" + this.direction + ", event=" + this.event + ", text=" + this.text + ", time=" + this.time
                + ", command=" + this.command + ")";
    }
}
