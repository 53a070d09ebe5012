package com.zalleria.alo;

import android.content.Context;

import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.apps.UiIntentsImpl;
import com.zalleria.alo.database.DataBase;
import com.zalleria.alo.database.DataBaseService;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.Prefs;

/**
 * The app's factory: creates the chat service, the database, the UI intents and the prefs once
 * and hands them out through SoftFactory.get().
 */
public class AloSoftFactory extends SoftFactory {

    private final AloApplicationPrefs mPrefs;
    private final DataBaseService mDataBase;
    private final UiIntentsImpl mUiIntents;
    private final ChatSoftService mChatService;

    private AloSoftFactory(Context context) {
        // The prefs come first: the other services read them through this factory.
        mPrefs = new AloApplicationPrefs(context);
        mDataBase = new DataBaseService(context);
        mUiIntents = new UiIntentsImpl(this);
        mChatService = new ChatSoftService(this);
    }

    public static void initialize(Context context) {
        setInstance(new AloSoftFactory(context.getApplicationContext()));
    }

    public static AloSoftFactory get() {
        return (AloSoftFactory) SoftFactory.get();
    }

    @Override
    public SoftService getChatService() {
        return mChatService;
    }

    @Override
    public DataBase getDataBase() {
        return mDataBase;
    }

    @Override
    public UiIntents getUiIntents() {
        return mUiIntents;
    }

    @Override
    public Prefs getApplicationPrefs() {
        return mPrefs;
    }
}
