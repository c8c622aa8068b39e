/*
 * Holds one process-wide wrapper over the app's default SharedPreferences: init must run before
 * getInstance, and every read and write goes through the single instance that init creates.
 * Setters null-check the key and persist immediately, while getters return the caller's default
 * for an absent key, except getFloat, which throws.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * PreferenceStore is a wrapper around Android's shared preference system.
 */
public class PreferenceStore {

    static final String tag = PreferenceStore.class.getSimpleName();
    /**
     * Set by the first init and never replaced, so a later init with a different Context keeps the
     * first instance and its preferences.
     */
    private static PreferenceStore instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static void init(Context context) {
        Preconditions.checkNotNull(context, "context");
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
    }

    /**
     * Throws IllegalStateException until init has run, so init must be called before any other use
     * of this class.
     */
    public static PreferenceStore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized yet.");
        }
        return instance;
    }

    private PreferenceStore(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Each setter calls commit, which writes synchronously before returning, so a read right after
     * the call sees the new value.
     */
    public void setBoolean(String key, boolean value) {
        Preconditions.checkNotNull(key, "key");
        // use blocking write
        preferences.edit().putBoolean(key, value).commit();
    }

    public void setInt(String key, int value) {
        Preconditions.checkNotNull(key, "key");
        // use blocking write
        preferences.edit().putInt(key, value).commit();
    }

    public void setLong(String key, long value) {
        Preconditions.checkNotNull(key, "key");
        // use blocking write
        preferences.edit().putLong(key, value).commit();
    }

    /**
     * Unlike the other setters, this one rejects a null value as well as a null key.
     */
    public void setString(String key, String value) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(value, "value");
        // use blocking write
        preferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return preferences.getBoolean(key, defaultVal);
    }

    public int getInt(String key, int defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return preferences.getInt(key, defaultVal);
    }

    public long getLong(String key, long defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return preferences.getLong(key, defaultVal);
    }

    /**
     * A missing key throws IllegalStateException instead of yielding defaultValue, so callers must
     * know the key was stored, for example by checking contains on getPreferences() first.
     */
    public float getFloat(String key, float defaultValue) {
        Preconditions.checkNotNull(key, "key");
        if (!preferences.contains(key)) {
            throw new IllegalStateException("The storage does not contain the key.");
        }
        return preferences.getFloat(key, defaultValue);
    }

    public String getString(String key, String defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return preferences.getString(key, defaultVal);
    }
}
