/*
 * Holds one process-wide factory that a concrete subclass registers with setInstance and callers
 * fetch with get; each factory supplies the chat service, database, UI intents and preferences.
 */
package com.zalleria.alo;

import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.database.DataBase;
import com.zalleria.alo.util.Prefs;

/**
 * ALO software factory class.
 */

public abstract class SoftFactory {
    private static volatile SoftFactory sInstance;

    /**
     * Returns null until setInstance has run; volatile makes the stored reference visible to other
     * threads.
     */
    public static SoftFactory get() {
        return sInstance;
    }

    protected static boolean sInitialized;

    protected static void setInstance(SoftFactory factory) {
        sInstance = factory;
    }

    public abstract SoftService getChatService();

    public abstract DataBase getDataBase();

    public abstract UiIntents getUiIntents();

    public abstract Prefs getApplicationPrefs();
}
