/*
 * Caches preferences for one named file in four per-type concurrent maps, filling each from
 * SharedPreferences on first read and writing through on every put. On a miss, a getter reads the
 * file with the caller's default and caches the result, so the default seen on a first miss is
 * returned by later calls even when they pass a different default. Puts update the cache before
 * committing to the file and return the commit's success flag.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.core.TheApp;

public class PrefsCache {
    private ConcurrentHashMap boolCache = new ConcurrentHashMap();
    private String fileName;
    private ConcurrentHashMap intCache = new ConcurrentHashMap();
    private ConcurrentHashMap longCache = new ConcurrentHashMap();
    private ConcurrentHashMap stringCache = new ConcurrentHashMap();

    /**
     * The file is opened with mode 0, private to the app, on each access; nothing is loaded at
     * construction.
     */
    public PrefsCache(String fileName) {
        this.fileName = fileName;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (this.boolCache.containsKey(key)) {
            return (Boolean) this.boolCache.get(key);
        }
        Boolean value = Boolean.valueOf(TheApp.getAppContext().getSharedPreferences(this.fileName, 0).getBoolean(key, defaultValue));
        // putIfAbsent settles two first reads racing on one key: if another thread cached a value
        // meanwhile, that value wins and is returned.
        Boolean prior = (Boolean) this.boolCache.putIfAbsent(key, value);
        if (prior != null) {
            return prior.booleanValue();
        }
        return value.booleanValue();
    }

    public int getInt(String key, int defaultValue) {
        if (this.intCache.containsKey(key)) {
            return (Integer) this.intCache.get(key);
        }
        Integer value = Integer.valueOf(TheApp.getAppContext().getSharedPreferences(this.fileName, 0).getInt(key, defaultValue));
        Integer prior = (Integer) this.intCache.putIfAbsent(key, value);
        if (prior != null) {
            return prior.intValue();
        }
        return value.intValue();
    }

    public long getLong(String key, long defaultValue) {
        if (this.longCache.containsKey(key)) {
            return (Long) this.longCache.get(key);
        }
        Long value = Long.valueOf(TheApp.getAppContext().getSharedPreferences(this.fileName, 0).getLong(key, defaultValue));
        Long prior = (Long) this.longCache.putIfAbsent(key, value);
        if (prior != null) {
            return prior.longValue();
        }
        return value.longValue();
    }

    /**
     * Synchronized, unlike the other getters, so this check-then-put cannot interleave with
     * putString.
     */
    public synchronized String getString(String key, String defaultValue) {
        if (this.stringCache.containsKey(key)) {
            return (String) this.stringCache.get(key);
        }
        // ConcurrentHashMap rejects null values, so a null result is returned without being
        // cached.
        String string = TheApp.getAppContext().getSharedPreferences(this.fileName, 0).getString(key, defaultValue);
        if (string != null) {
            this.stringCache.put(key, string);
        }
        return string;
    }

    public boolean putBoolean(String key, boolean value) {
        // The cache takes the new value before the commit and keeps it whatever commit returns.
        this.boolCache.put(key, value);
        SharedPreferences.Editor edit = TheApp.getAppContext().getSharedPreferences(this.fileName, 0).edit();
        edit.putBoolean(key, value);
        return edit.commit();
    }

    public boolean putInt(String key, Integer value) {
        // A null value throws NullPointerException at this map put, before the file is touched.
        this.intCache.put(key, value);
        SharedPreferences.Editor edit = TheApp.getAppContext().getSharedPreferences(this.fileName, 0).edit();
        edit.putInt(key, value.intValue());
        return edit.commit();
    }

    public boolean putLong(String key, Long value) {
        this.longCache.put(key, value);
        SharedPreferences.Editor edit = TheApp.getAppContext().getSharedPreferences(this.fileName, 0).edit();
        edit.putLong(key, value.longValue());
        return edit.commit();
    }

    public synchronized boolean putString(String key, String value) {
        // A null value removes the key from the cache, as the editor removes it from the file.
        if (value == null) {
            this.stringCache.remove(key);
        } else {
            this.stringCache.put(key, value);
        }
        SharedPreferences.Editor edit = TheApp.getAppContext().getSharedPreferences(this.fileName, 0).edit();
        edit.putString(key, value);
        return edit.commit();
    }
}
