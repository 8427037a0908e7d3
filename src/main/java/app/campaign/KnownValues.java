package app.campaign;

/**
 * Values PreferencesManager.containsIgnoreCase accepts. This version ships none, so the check
 * is false for every value.
 */
public final class KnownValues {
    public static final String[] values = {};

    private KnownValues() {
    }
}
