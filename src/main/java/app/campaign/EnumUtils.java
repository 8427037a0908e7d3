package app.campaign;

/** Enum helpers for values read back from storage. */
public final class EnumUtils {
    private EnumUtils() {
    }

    /** The stored value, or the default when nothing was stored. */
    public static <T extends Enum<T>> T getValueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
