package net.pelrevex.display4.util;

import java.util.Locale;

/** Sub-commands of the remote {@code sync} command. */
public enum SyncOp {
    /** Fetch the configuration now. */
    CONFIG("config"),
    /** Send the heartbeat now. */
    HEARTBEAT("heartbeat");

    private final String value;

    SyncOp(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The op for a command value (case and surrounding blanks ignored), null when unknown. */
    public static SyncOp fromValue(String raw) {
        if (raw == null) {
            return null;
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        for (SyncOp op : values()) {
            if (op.value.equals(v)) {
                return op;
            }
        }
        return null;
    }
}
