/*
 * Implements the launches with explicit intents, adding NEW_TASK where the context is not an
 * Activity, which Android requires for such starts.
 */
package com.zalleria.alo.apps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalleria.alo.SoftFactory;

public class UiIntentsImpl extends UiIntents {
    public UiIntentsImpl(SoftFactory pFactory) {
        super(pFactory);
    }

    @Override
    public void startWelcomeActivity(Activity pActivity) {
        Intent i = new Intent(pActivity, WelcomeActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; the pair drops the current task so
        // the welcome screen becomes its only activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pActivity.startActivity(i);
    }

    @Override
    public void startAloActivity(Context pContext) {
        Intent i = new Intent(pContext, AloActivity.class);
        if (!(pContext instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        pContext.startActivity(i);
    }

    @Override
    public PendingIntent getGcmContentIntent(Context pContext) {
        Intent i = new Intent(pContext, AloActivity.class);
        if (!(pContext instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls return the same
        // PendingIntent, updated in place.
        return PendingIntent.getActivity(pContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void startVideoChatActivity(Context pContext, Intent pIntent) {
        Intent i = new Intent(pContext, VideoChatActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Copies every extra of the caller's intent onto the new one.
        i.putExtras(pIntent);
        // Only an Activity can receive the result, which comes back to its onActivityResult with
        // request code 47. Other contexts start it plainly with NEW_TASK, which CLEAR_TASK also
        // needs.
        if (pContext instanceof Activity) {
            Activity activity = (Activity) pContext;
            activity.startActivityForResult(i, 47);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pContext.startActivity(i);
        }
    }

    @Override
    public void startAlterGcmActivity(Context pContext, Intent intent) {
        Intent i = new Intent(pContext, AlterGcmActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(intent);
        pContext.startActivity(i);
    }

    @Override
    public void startSettingsStickerActivity(Context pContext) {
        Intent i = new Intent(pContext, StickerStoreActivity.class);
        if (!(pContext instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        pContext.startActivity(i);
    }
}
