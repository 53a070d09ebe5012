/*
 * Forwards create, purchase start and activity results to an InAppModule.
 */
package com.zalleria.alo.ui.dispatcher;

import android.app.Activity;
import android.content.Intent;

import com.zalleria.alo.inapp.InAppModule;

public abstract class InAppDispatcher {
    protected Activity mActivity;
    /**
     * A subclass must assign this before onCreate, start or onActivityResult is called, because
     * the constructor stores only the activity.
     */
    protected InAppModule mInAppModule;

    public InAppDispatcher(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void onCreate() {
        mInAppModule.onCreate();
    }

    public void start(String items) {
        mInAppModule.start(items);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mInAppModule.onActivityResult(requestCode, resultCode, data);
    }

}
