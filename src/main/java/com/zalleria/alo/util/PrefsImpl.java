/*
 * Stores settings in the app's default SharedPreferences, and on construction moves an encrypted
 * login credential from an older key into the current one. Every typed getter and setter first
 * passes the key to the overridable validateKey hook, then reads or writes the default file. Byte
 * arrays are kept as Base64 strings. The class is also the SharedPreferences change listener: it
 * forwards each keyed change to its own list of listeners and stays attached to the default file
 * while any are registered.
 */
package com.zalleria.alo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

public abstract class PrefsImpl extends Prefs implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context mContext;

    /**
     * Key and IV strings handed to AESUtil to decrypt the old credential during migration.
     */
    private String key = "<AES_KEY_PLACEHOLDER>";
    private String iv = "<AES_IV_PLACEHOLDER>";

    /**
     * Listeners that onSharedPreferenceChanged calls in turn; because this is an ArrayList, a
     * listener added twice is called twice and needs two unregister calls.
     */
    private ArrayList<OnPreferenceChangeListener> mOnPreferenceChangeListeners = new ArrayList<OnPreferenceChangeListener>();

    public PrefsImpl(Context context) {
        // Must be set first, because the migration below reads both files through mContext.
        mContext = context;

        // 구버전 로그인 정보가 남아 있으면 새로운 preference로 옮긴다.
        if (!TextUtils.isEmpty(getDeprecatedPreference().getString(PrefsKeys.PREFS_DEPRECATED_LOGIN_CREDENTIAL, ""))) {
            // Taken when the old file holds a credential; the default file's old key is checked
            // only in the else branch, so at most one source is migrated per construction.
            changDeprecatedPreference(getDeprecatedPreference());
        } else if (!TextUtils.isEmpty(getString(PrefsKeys.PREFS_DEPRECATED_LOGIN_CREDENTIAL, ""))) {
            changDeprecatedPreference(getSharedPreference());
        }
    }

    private SharedPreferences getSharedPreference() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private SharedPreferences getDeprecatedPreference() {
        return mContext.getSharedPreferences(Prefs.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 구버전 값들을 삭제하고 AES로 복호화한 값을 새로운 preference에 세팅한다.
     *
     * @param prefs
     */
    public void changDeprecatedPreference(SharedPreferences prefs) {
        String sessionId = "";
        String encyptedString = prefs.getString(PrefsKeys.PREFS_DEPRECATED_LOGIN_CREDENTIAL, "");

        try {
            // A failed decrypt is logged and leaves sessionId empty, so an empty credential is
            // stored.
            sessionId = new AESUtil(key, iv, null).decrypt(encyptedString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears every key in the source file, not only the credential. The clear is applied
        // before the put, so when the source is the default file the new credential is written
        // after the wipe and kept.
        prefs.edit().clear().apply();

        putString(PrefsKeys.PREFS_LOGIN_CREDENTIAL, sessionId);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        validateKey(key);

        return getSharedPreference().getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        validateKey(key);

        return getSharedPreference().getLong(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        validateKey(key);

        return getSharedPreference().getFloat(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        validateKey(key);

        return getSharedPreference().getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        validateKey(key);

        return getSharedPreference().getString(key, defaultValue);
    }

    @Override
    public byte[] getBytes(String key) {
        // A null default marks a missing key, and for that key null is returned without decoding.
        String value = getString(key, null);
        if (value != null) {
            return Base64.decode(value, Base64.DEFAULT);
        }

        return null;
    }

    @Override
    public void putInt(String key, int value) {
        validateKey(key);

        SharedPreferences.Editor editor = getSharedPreference().edit();

        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public void putLong(String key, long value) {
        validateKey(key);

        SharedPreferences.Editor editor = getSharedPreference().edit();

        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public void putFloat(String key, float value) {
        validateKey(key);

        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        validateKey(key);

        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void putString(String key, String value) {
        validateKey(key);

        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void putBytes(String key, byte[] value) {
        putString(key, Base64.encodeToString(value, Base64.DEFAULT));
    }

    @Override
    public void remove(String key) {
        validateKey(key);

        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.remove(key);
        editor.apply();

    }

    @Override
    public void removeAll() {
        getSharedPreference().edit().clear().apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Android 11+ reports clear() (removeAll) with a null key; listeners switch on the key.
        if (key == null) return;
        for (OnPreferenceChangeListener listener : mOnPreferenceChangeListeners) {
            // Null entries are skipped because registerOnPreferenceChangeListener adds listeners
            // without checking them.
            if (listener != null) {
                listener.onPreferenceChanged(prefs, key);
            }
        }
    }

    @Override
    public void registerOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mOnPreferenceChangeListeners.add(listener);

        if (getSharedPreference() != null) {
            // Attaches this object on every call, so events flow as soon as the first listener is
            // added.
            getSharedPreference().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void unregisterOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mOnPreferenceChangeListeners.remove(listener);

        // Detaches from the default file only once the last listener is gone.
        if (mOnPreferenceChangeListeners.isEmpty()) {
            if (getSharedPreference() != null) {
                getSharedPreference().unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged() {
        // Calls the listeners as if the star coin key had changed, so callers can signal that key
        // without writing a value.
        onSharedPreferenceChanged(getSharedPreference(), PrefsKeys.PREFS_STAR_COIN);
    }

    /**
     * Hook run by each typed getter and setter and by remove, either directly or through getString
     * and putString; the base version accepts every key.
     */
    protected void validateKey(String key) {
        // default does nothing
    }

}
