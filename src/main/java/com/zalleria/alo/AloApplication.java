package com.zalleria.alo;

import android.app.Application;

import com.zalleria.alo.manager.AndroidContext;

/**
 * The app's Application: sets up the process-wide context holder and the software factory before
 * any screen or service asks SoftFactory.get().
 */
public class AloApplication extends Application {

    /**
     * Debug switch read by RtcChatActivity and InAppModule.
     */
    public static boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidContext.initialize(this);
        AloSoftFactory.initialize(this);
    }
}
