/*
 * Application-level preferences store built on PrefsImpl that also rejects keys beginning with
 * "alosub_".
 */
package com.zalleria.alo.util;

import android.content.Context;

/**
 * Prefs key for Application
 */
public class AloApplicationPrefs extends PrefsImpl {
    public AloApplicationPrefs(Context context) {
        super(context);
    }

    public static AloApplicationPrefs getPrefs() {
        // Casts the shared Prefs instance, so it only works once that instance was created as this
        // class.
        return (AloApplicationPrefs) Prefs.getPrefs();
    }

    @Override
    protected void validateKey(String key) {
        super.validateKey(key);
        Assert.isFalse(key.startsWith("alosub_"));
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {

    }
}
