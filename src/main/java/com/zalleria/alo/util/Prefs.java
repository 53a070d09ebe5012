/*
 * Declares the app's typed key-value settings store: getters that take a default, setters,
 * removal, an upgrade hook and change listeners. getPrefs returns the application-wide
 * implementation from SoftFactory, and concrete subclasses supply the storage.
 */
package com.zalleria.alo.util;

import android.content.SharedPreferences;

import com.zalleria.alo.SoftFactory;

public abstract class Prefs {

    /**
     * Name of the separate preferences file that PrefsImpl reads only to move an old login
     * credential into the default file.
     */
    public static final String SHARED_PREFERENCES_NAME = "alo";
    public static final int NO_SHARED_PREFERENCES_VERSION = -1;

    public static final String SHARED_PREFERENCES_PER_SUBSCRIPTION_PREFIX = "alosub_";

    public static Prefs getPrefs() {
        return SoftFactory.get().getApplicationPrefs();
    }

    public abstract int getInt(String key, int defaultValue);

    public abstract long getLong(String key, long defaultValue);

    public abstract float getFloat(String key, float defaultValue);

    public abstract boolean getBoolean(String key, boolean defaultValue);

    public abstract String getString(String key, String defaultValue);

    public abstract byte[] getBytes(String key);

    public abstract void putInt(String key, int value);

    public abstract void putLong(String key, long value);

    public abstract void putFloat(String key, float value);

    public abstract void putBoolean(String key, boolean value);

    public abstract void putString(String key, String value);

    public abstract void putBytes(String key, byte[] value);

    public abstract void remove(String key);

    public abstract void removeAll();

    public abstract void onUpgrade(int oldVersion, int newVersion);

    /**
     * Listener type passed to registerOnPreferenceChangeListener; it receives the
     * SharedPreferences that changed and the changed key.
     */
    public interface OnPreferenceChangeListener {
        void onPreferenceChanged(SharedPreferences prefs, String key);
    }

    public abstract void registerOnPreferenceChangeListener(OnPreferenceChangeListener listener);

    public abstract void unregisterOnPreferenceChangeListener(OnPreferenceChangeListener listener);

    /**
     * Notifies listeners without any write; PrefsImpl reports it as a change of the star coin key.
     */
    public abstract void onSharedPreferenceChanged();

}
