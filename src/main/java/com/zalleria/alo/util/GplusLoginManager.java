package com.zalleria.alo.util;

import android.app.Activity;
import android.text.TextUtils;

/**
 * GplusLoginManager is an authentication manager. this class delegates to GplusLoginCallback
 * and you can register GplusLoginEvent for GplusLoginCallback.
 */
public class GplusLoginManager {
    private GplusLoginCallback mLoginCallback;

    /**
     * GplusLoginManager is singleton pattern.
     */
    private static GplusLoginManager sInstance;

    private GplusLoginManager() {
        super();
    }

    /**
     * Lazily creates the shared instance on first use.
     */
    public static GplusLoginManager get() {
        if (sInstance == null) {
            sInstance = new GplusLoginManager();
        }
        return sInstance;
    }

    /**
     * sets the gplus callback used for authentication.
     * @param callback GplusLoginCallback singleton
     */
    public void setUpLoginCallback(GplusLoginCallback callback) {
        mLoginCallback = callback;
    }

    /**
     * removes all registered events from the gplus callback.
     */
    public void releaseLoginCallback() {
        // Safe to call before any callback was set up; it then does nothing.
        if (mLoginCallback != null) {
            mLoginCallback.removeAuthEvents();
        }
    }

    /**
     * adds an event to the gplus callback.
     * @param event login callback event
     */
    public void register(GplusLoginEvent event) {
        // A callback must be set up before registering, otherwise this throws instead of silently
        // dropping the event.
        if (mLoginCallback == null) {
            throw new IllegalArgumentException("GplusLoginManager cannot add null authentication context");
        }

        mLoginCallback.addAuthEvent(event);
    }

    /**
     * removes an event from the gplus callback.
     * @param event login callback event
     */
    public void unregister(GplusLoginEvent event) {
        if (mLoginCallback != null) {
            mLoginCallback.removeAuthEvent(event);
        }
    }

    /**
     * starts the google plus login.
     * with the legacy callback, an account is picked first if none is set,
     * and a running login is stopped before starting again.
     * @param activity context
     */
    public void authorize(final Activity activity) {
        if (mLoginCallback == null) {
            throw new IllegalArgumentException("GplusLoginCallback is not registered.");
        }

        // Only the legacy callback needs an account picked and a running login stopped; other
        // callbacks go straight to start().
        if (mLoginCallback instanceof GplusLegacyLoginCallback) {
            if (TextUtils.isEmpty(mLoginCallback.getAccountName())) {
                 // With no account name yet, picking an account takes the place of starting, so
                 // start() is not called on this pass.
                 mLoginCallback.pickAccount(activity);
                 return;
            }

            // A login already in progress is stopped so that start() always begins a new one.
            if (mLoginCallback.isWorking()) {
                mLoginCallback.stop();
            }
        }
        mLoginCallback.start();
    }
}
