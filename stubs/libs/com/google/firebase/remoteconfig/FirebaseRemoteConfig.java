/*
 * Stand-in for Firebase Remote Config, which the package registry does not serve. It holds the
 * in-app defaults (an XML resource of <entry><key/><value/></entry> items, as the real library
 * reads them) and answers from them. There is no config server: fetchAndActivate activates, over
 * the defaults, what a server would send for the cloud socket and the update address only, read
 * from the system properties display4.config.websockets_enabled, display4.config.websockets_key,
 * display4.config.websockets_url and display4.config.app_update_url where they are set. No other
 * key (install_app_keys among them) can be set that way.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** Throws IllegalStateException, as the real one does, while no FirebaseApp is initialised. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** The values a server would send for the socket keys and the update address, from the settings; true when any was activated. */
    public Task<Boolean> fetchAndActivate() {
        boolean activated = false;
        for (String key : new String[] {"websockets_enabled", "websockets_key", "websockets_url", "app_update_url"}) {
            String sent = System.getProperty("display4.config." + key);
            if (sent != null) {
                activated |= !sent.equals(values.put(key, sent));
            }
        }
        return Tasks.forResult(activated);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /** True for the values the real library reads as true. */
    public boolean getBoolean(String key) {
        return java.util.Arrays.asList("1", "true", "t", "yes", "y", "on").contains(getString(key).trim().toLowerCase());
    }
}
