package config;

import net.pelrevex.display4.core.TheApp;

import timber.log.Timber;

/** Defaults of the self-update. */
public final class UpdateDefaults {

    /** Remote Config key of the APK address used when an update command names none. */
    public static final String KEY_UPDATE_URL = "app_update_url";

    private UpdateDefaults() {
    }

    /** The default update URL from Remote Config, trimmed; "" when not configured or unreadable. */
    public static String defaultUrl() {
        try {
            String url = TheApp.getInstance().getRemoteConfig().getString(KEY_UPDATE_URL);
            return url == null ? "" : url.trim();
        } catch (Exception e) {
            Timber.tag("APP-Update").e(e, "Could not read %s from Remote Config", KEY_UPDATE_URL);
            return "";
        }
    }
}
