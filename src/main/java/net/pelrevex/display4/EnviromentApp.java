package net.pelrevex.display4;

/**
 * The backend environment whose hosts ConstantsSecure hands out. PreferencesManager stores it
 * under ENVIROMENT_PREFERENCES_DATA and reads PRODUCTION when nothing (or nothing readable) is
 * stored. Serializable as every enum, which PreferenceCache.putObject needs.
 */
public enum EnviromentApp {
    PRODUCTION
}
