/*
 * Declares the app's screen launches as an abstract service held by the soft factory, so callers
 * reach the concrete class through get() without naming it.
 */
package com.zalleria.alo.apps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.SoftService;

public abstract class UiIntents extends SoftService {

    public UiIntents(SoftFactory pFactory) {
        super(pFactory);
    }

    /**
     * Asks the factory on every call, so it returns whatever instance the factory currently holds.
     */
    public static UiIntents get(){
        return getSoftFactory().getUiIntents();
    }

    public abstract void startWelcomeActivity(Activity activity);

    public abstract void startAloActivity(Context context);

    public abstract PendingIntent getGcmContentIntent(Context context);

    public abstract void startVideoChatActivity(Context pContext, Intent intent);

    public abstract void startAlterGcmActivity(Context pContext, Intent intent);

    public abstract void startSettingsStickerActivity(Context pContext);
}
