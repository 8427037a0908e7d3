/*
 * Static facade over three PrefsCache stores, with a mutable prefs field pointing at the one that
 * every getter and setter here uses. setPrefsMode repoints that field, so reads and writes after a
 * switch go to the newly selected store, and values written under one mode are not visible under
 * another. applySettingsJson parses a JSON object and forwards each present, non-null field to its
 * setter. Getters supply defaults when a key is absent, such as 360 for the interval settings and
 * "{}" for the JSON strings.
 */
package app.prefs;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppPrefs {
    /**
     * Each store has its own preferences file name, so the three modes keep separate copies of
     * every key.
     */
    private static PrefsCache idlePrefs = new PrefsCache("RTFPreferencesIdle");
    private static PrefsCache liftedPrefs = new PrefsCache("RTFPreferencesLifted");
    private static PrefsCache touchedPrefs = new PrefsCache("RTFPreferencesTouched");
    /**
     * Starts on the idle store, so calls made before any setPrefsMode read and write the idle
     * file.
     */
    private static PrefsCache prefs = idlePrefs;

    /**
     * Each setter writes to whichever store prefs points at now and commits at once through
     * PrefsCache, so a later setPrefsMode does not carry the value along.
     */
    public static void setAppUpdateSuccess(long value) {
        prefs.putLong("app_update_success", Long.valueOf(value));
    }

    public static void setAppUpdateTs(long value) {
        prefs.putLong("app_update_ts", Long.valueOf(value));
    }

    public static void setAutoStart(boolean value) {
        prefs.putBoolean("auto_start", value);
    }

    public static void setAutoStartDelay(long value) {
        // Values of 1 or less are dropped without notice and the stored delay stays as it was; for
        // example 0 is ignored and 2 is stored.
        if (value > 1) {
            prefs.putLong("auto_start_delay", Long.valueOf(value));
        }
    }

    public static void setConfigJson(String value) {
        prefs.putString("config_json", value);
    }

    public static void setConfigVersion(int value) {
        prefs.putInt("config_version", Integer.valueOf(value));
    }

    // Mode 2 selects the lifted store, 3 the touched store, anything else the idle store.
    public static void setPrefsMode(int mode) {
        // Switching copies nothing between stores, so after setPrefsMode(2) a getter returns only
        // what was written under mode 2, or its default.
        if (mode == 2) {
            prefs = liftedPrefs;
        } else if (mode != 3) {
            prefs = idlePrefs;
        } else {
            prefs = touchedPrefs;
        }
    }

    public static void setDeviceActive(boolean value) {
        prefs.putBoolean("device_active", value);
    }

    public static void setDeviceId(int value) {
        prefs.putInt("device_id", Integer.valueOf(value));
    }

    public static void setDeviceKey(String value) {
        prefs.putString("device_key", value);
    }

    public static void setDeviceName(String value) {
        prefs.putString("device_name", value);
    }

    public static void setDeviceSku(String value) {
        prefs.putString("device_sku", value);
    }

    /**
     * Stores the current wall-clock time in milliseconds rather than a value from the caller.
     */
    public static void setDeviceSkuTime() {
        prefs.putLong("device_sku_time", Long.valueOf(System.currentTimeMillis()));
    }

    public static void setEnrollCode(String value) {
        prefs.putString("enroll_code", value);
    }

    /**
     * Like setDeviceSkuTime, records the current time in milliseconds at the moment of the call.
     */
    public static void setEnrollTime() {
        prefs.putLong("enroll_time", Long.valueOf(System.currentTimeMillis()));
    }

    public static void setExitLift(boolean value) {
        prefs.putBoolean("exit_lift", value);
    }

    public static void setExitTouch(boolean value) {
        prefs.putBoolean("exit_touch", value);
    }

    public static void setHeartbeatInterval(int value) {
        prefs.putInt("heartbeat_interval", Integer.valueOf(value));
    }

    public static void setHeartbeatTs(long value) {
        prefs.putLong("heartbeat_ts", Long.valueOf(value));
    }

    public static void setHideNavigation(boolean value) {
        prefs.putBoolean("hide_navigation", value);
    }

    public static void setIdleTimeout(long value) {
        // Only values above 4 are stored; for example 4 is ignored and 5 is saved, so smaller
        // inputs leave the previous timeout in place.
        if (value > 4) {
            prefs.putLong("idle_timeout", Long.valueOf(value));
        }
    }

    public static void setLastTempleteId(int value) {
        // The key is spelled templete, and getLastTempleteId reads the same string back, so both
        // must change together.
        prefs.putInt("last_templete_id", Integer.valueOf(value));
    }

    public static void setLastTempleteVersion(int value) {
        prefs.putInt("last_templete_version", Integer.valueOf(value));
    }

    public static void setMainUpdateInterval(long value) {
        prefs.putLong("main_update_interval", Long.valueOf(value));
    }

    public static void setOrientation(int value) {
        prefs.putInt("orientation", Integer.valueOf(value));
    }

    public static void setPin(String value) {
        prefs.putString("pin", value);
    }

    /**
     * Returns 0 when no update time has been stored in the active store.
     */
    public static long getAppUpdateTs() {
        return prefs.getLong("app_update_ts", 0L);
    }

    public static void setPriceJson(String value) {
        prefs.putString("price_json", value);
    }

    public static int getConfigVersion() {
        return prefs.getInt("config_version", 0);
    }

    public static void setPriceLabelJson(String value) {
        prefs.putString("price_label_json", value);
    }

    public static boolean isDeviceActive() {
        return prefs.getBoolean("device_active", false);
    }

    public static void setPriceListId(int value) {
        prefs.putInt("price_list_id", Integer.valueOf(value));
    }

    public static String getGcmId() {
        return prefs.getString("gcm_id", "");
    }

    public static void setPriceListValueId(int value) {
        prefs.putInt("price_list_value_id", Integer.valueOf(value));
    }

    public static int getDeviceId() {
        return prefs.getInt("device_id", 0);
    }

    public static void setPriceUpdateInterval(long value) {
        prefs.putLong("price_update_interval", Long.valueOf(value));
    }

    public static String getDeviceKey() {
        return prefs.getString("device_key", "");
    }

    public static void setPriceUpdateSuccess(long value) {
        prefs.putLong("price_update_success", Long.valueOf(value));
    }

    public static String getDeviceName() {
        return prefs.getString("device_name", "");
    }

    public static void setPriceUpdateTs(long value) {
        prefs.putLong("price_update_ts", Long.valueOf(value));
    }

    public static String getDeviceSku() {
        return prefs.getString("device_sku", "");
    }

    public static void setScreenBrightness(int value) {
        prefs.putInt("screen_brightness", Integer.valueOf(value));
    }

    public static int getHeartbeatInterval() {
        // The 360 default applies only when the active store lacks the key; setHeartbeatInterval
        // accepts any int, including zero or negative.
        return prefs.getInt("heartbeat_interval", 360);
    }

    public static void setScreenRotation(int value) {
        prefs.putInt("screen_rotation", Integer.valueOf(value));
    }

    public static long getHeartbeatTs() {
        return prefs.getLong("heartbeat_ts", 0L);
    }

    public static void setSuspendTs(long value) {
        prefs.putLong("suspend_ts", Long.valueOf(value));
    }

    public static int getLastTempleteId() {
        return prefs.getInt("last_templete_id", 0);
    }

    public static void setTempleteId(int value) {
        prefs.putInt("templete_id", Integer.valueOf(value));
    }

    public static int getLastTempleteVersion() {
        return prefs.getInt("last_templete_version", 0);
    }

    public static void setTempleteVersion(int value) {
        prefs.putInt("templete_version", Integer.valueOf(value));
    }

    public static long getMainUpdateInterval() {
        // Shares the 360 default with getPriceUpdateInterval when the key is absent.
        return prefs.getLong("main_update_interval", 360L);
    }

    public static void setScreenVideoDelay(int value) {
        prefs.putInt("screen_videodelay", Integer.valueOf(value));
    }

    public static String getPriceJson() {
        // Defaults to "{}" so callers parsing the result get an empty JSON object when nothing is
        // stored.
        return prefs.getString("price_json", "{}");
    }

    public static void setScreenVideoRepeat(int value) {
        prefs.putInt("screen_videorepeat", Integer.valueOf(value));
    }

    public static String getPriceLabelJson() {
        return prefs.getString("price_label_json", "{}");
    }

    public static void setScreenVideoVolume(int value) {
        prefs.putInt("screen_videovolume", Integer.valueOf(value));
    }

    public static int getPriceListId() {
        return prefs.getInt("price_list_id", 0);
    }

    public static int getPriceListValueId() {
        return prefs.getInt("price_list_value_id", 0);
    }

    public static long getPriceUpdateInterval() {
        return prefs.getLong("price_update_interval", 360L);
    }

    public static long getPriceUpdateTs() {
        return prefs.getLong("price_update_ts", 0L);
    }

    public static long getSuspendTs() {
        return prefs.getLong("suspend_ts", 0L);
    }

    public static int getTempleteId() {
        return prefs.getInt("templete_id", 0);
    }

    public static int getTempleteVersion() {
        return prefs.getInt("templete_version", 0);
    }

    /**
     * Applies each recognized key only when it is present and not JSON null; absent keys leave
     * stored values untouched. A malformed document or a wrongly typed value throws JSONException,
     * and keys handled before the failing one stay written, since each setter commits on its own.
     */
    public static void applySettingsJson(String settingsJson) throws JSONException {
        JSONObject json = new JSONObject(settingsJson);
        if (json.has("autoStartMode") && !json.isNull("autoStartMode")) {
            setAutoStart(json.getBoolean("autoStartMode"));
        }
        if (json.has("autoStartDelay") && !json.isNull("autoStartDelay")) {
            // Integer fields are read with getInt and widened to long, and setAutoStartDelay then
            // discards values of 1 or less.
            setAutoStartDelay((long) json.getInt("autoStartDelay"));
        }
        if (json.has("touchExitToHome") && !json.isNull("touchExitToHome")) {
            setExitTouch(json.getBoolean("touchExitToHome"));
        }
        if (json.has("liftExitsToHome") && !json.isNull("liftExitsToHome")) {
            setExitLift(json.getBoolean("liftExitsToHome"));
        }
        if (json.has("pin") && !json.isNull("pin")) {
            // A JSON null is skipped by the isNull check, so it leaves the stored pin in place
            // rather than clearing it.
            setPin(json.getString("pin"));
        }
        if (json.has("appGuardLockedSettings") && !json.isNull("appGuardLockedSettings")) {
            // JSON key names differ from stored keys; appGuardLockedSettings is stored as
            // appguard_enabled.
            setAppGuardEnabled(json.getBoolean("appGuardLockedSettings"));
        }
        if (json.has("appGuardLockedGooglePlay") && !json.isNull("appGuardLockedGooglePlay")) {
            setAppGuardGplay(json.getBoolean("appGuardLockedGooglePlay"));
        }
        if (json.has("idleTimeout") && !json.isNull("idleTimeout")) {
            // Goes through setIdleTimeout, so a value of 4 or less from JSON is ignored.
            setIdleTimeout((long) json.getInt("idleTimeout"));
        }
        if (json.has("mainUpdateInterval") && !json.isNull("mainUpdateInterval")) {
            setMainUpdateInterval((long) json.getInt("mainUpdateInterval"));
        }
        if (json.has("priceUpdateInterval") && !json.isNull("priceUpdateInterval")) {
            setPriceUpdateInterval((long) json.getInt("priceUpdateInterval"));
        }
        if (json.has("screenOrientation") && !json.isNull("screenOrientation")) {
            setOrientation(json.getInt("screenOrientation"));
        }
        if (json.has("screenRotation") && !json.isNull("screenRotation")) {
            setScreenRotation(json.getInt("screenRotation"));
        }
        if (json.has("heartbeatInterval") && !json.isNull("heartbeatInterval")) {
            setHeartbeatInterval(json.getInt("heartbeatInterval"));
        }
        // Key lookup is case-sensitive, so this field must arrive with the leading capital shown.
        if (json.has("ScreenBrightness") && !json.isNull("ScreenBrightness")) {
            setScreenBrightness(json.getInt("ScreenBrightness"));
        }
        if (json.has("navBarExclude") && !json.isNull("navBarExclude")) {
            // navBarExclude is stored under hide_navigation.
            setHideNavigation(json.getBoolean("navBarExclude"));
        }
    }

    public static void setAccountId(int value) {
        prefs.putInt("account_id", Integer.valueOf(value));
    }

    /**
     * Filled from appGuardLockedGooglePlay in applySettingsJson.
     */
    public static void setAppGuardGplay(boolean value) {
        prefs.putBoolean("appguard_gplay", value);
    }

    public static void setAppGuardEnabled(boolean value) {
        prefs.putBoolean("appguard_enabled", value);
    }
}
