/*
 * Receives push messages and routes them by push type, but only once a login credential is stored.
 * Announcement and notice pushes (warning, like, friend, inventory) are shown as a system
 * notification plus either an AlterGcmActivity or a floating AlterGcmWindow, depending on whether
 * the screen is on and which app screens are running. Notice pushes go by local broadcast to a
 * running AloActivity or VideoChatActivity instead. Call pushes are forwarded to AloChatService
 * together with the stored credential and user id. Notifications, sound and vibration follow user
 * preferences.
 */
package com.zalleria.alo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalleria.alo.R;
import com.zalleria.alo.apps.AloActivity;
import com.zalleria.alo.apps.AlterGcmActivity;
import com.zalleria.alo.apps.UiIntents;
import com.zalleria.alo.apps.VideoChatActivity;
import com.zalleria.alo.gcm.AloGcmMessage;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.ui.AlterGcmWindow;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AloGcmListenerService extends GcmListenerService {

    /**
     * Every notification is posted under this one id, so a new push replaces the previous
     * notification instead of stacking.
     */
    public static final int NOTIFYCATION_ID = 356981;
    public static final String TAG = "alogcm";

    private static final String EXTRA_SCREEN_AWAKE = "screen_awake";
    private static final String EXTRA_AUTO_EXIT = "auto_exit";


    /**
     * Created when the service is instantiated, so posted work runs on the looper of the thread
     * that created the service; showGcmWindow relies on this.
     */
    private Handler mHandler = new Handler();

    public AloGcmListenerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.i("[GCM]", "<AloGcmListenerService> onCreate()");
    }

    @Override
    public void onMessageReceived(String from, final Bundle param) {

        Prefs prefs = AloApplicationPrefs.getPrefs();

        String credential = prefs.getString("app_login_credential", "");

        // Without a stored credential no user is signed in, so every push is dropped, including
        // calls.
        if (TextUtils.isEmpty(credential)) {
            return;
        }

        // Logs each key with its URL-decoded value; a value that cannot be decoded is not logged.
        for (String key : param.keySet()) {
            Object value = param.get(key);
            String valueString = value != null ? value.toString() : "";
            try {
                AppLog.d("[GCM]", "from: " + from + " Gcm message: key=" + key + ", value=" + URLDecoder.decode(valueString, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            }
        }

        AloGcmMessage push = AloGcmMessage.create(param);
        if (!push.validate()) {
            AppLog.e("[GCM]", "invalid Gcm message parsed.");
            return;
        }

        // Read once, so every branch below uses the same screen state.
        final boolean bAwaking = isAwake();

        switch (push.push) {
            case "announcement":
                // With the screen off, the service notifies and opens AlterGcmActivity. With the
                // screen on, announcements are dropped while AloActivity is running. Otherwise a
                // running AlterGcmActivity is restarted with the new data, or a floating window is
                // shown when it is not running.
                if (!bAwaking) {
                    notifyAloGcm(push);
                    UiIntents.get().startAlterGcmActivity(AloGcmListenerService.this, push.getData());
                } else {
                    if (!AndroidContext.instance().isRunning(AloActivity.class)) {
                        notifyAloGcm(push);
                        if (AndroidContext.instance().isRunning(AlterGcmActivity.class)) {
                            UiIntents.get().startAlterGcmActivity(AloGcmListenerService.this, push.getData());
                        } else {
                            showGcmWindow(push);
                        }
                    }
                }
                break;
            case "warning":
            case "like":
            case "friend":
            case "inventory":
                if (!bAwaking) {
                    notifyAloGcm(push);
                    UiIntents.get().startAlterGcmActivity(AloGcmListenerService.this, push.getData());
                } else {
                    // Unlike announcements, these pushes are not dropped when an app screen is up.
                    // If AloActivity or VideoChatActivity is running, the data goes out as a
                    // broadcast and no notification is posted.
                    if (!AndroidContext.instance().isRunning(AloActivity.class) &&
                            !AndroidContext.instance().isRunning(VideoChatActivity.class)) {
                        notifyAloGcm(push);
                        if (AndroidContext.instance().isRunning(AlterGcmActivity.class)) {
                            UiIntents.get().startAlterGcmActivity(AloGcmListenerService.this, push.getData());
                        } else {
                            showGcmWindow(push);
                        }
                    } else {

                        // Hand the push data to the running activity so it can update in real time.

                        Intent action = new Intent("action_push_event");
                        action.putExtras(push.getData());
                        LocalBroadcastManager.getInstance(AloGcmListenerService.this).sendBroadcast(action);
                    }
                }

                break;
            case "target_call":
                // Forwards the raw bundle rather than push.getData(), adding the credential and
                // user id under the keys AloChatService reads as its own sign-in data. Push values
                // not listed in this switch are ignored.
                Intent service = new Intent(getApplicationContext(), AloChatService.class);
                service.putExtras(param);
                service.putExtra("app_login_credential", credential);
                service.putExtra("user_info_uid", prefs.getString("user_info_uid", ""));
                startService(service);
                break;
        }
    }

    private boolean isAwake() {

        boolean ret = false;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive exists from API 20; older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT < 20) {
            ret = pm.isScreenOn();
        } else {
            ret = pm.isInteractive();
        }

        return ret;
    }

    private void notifyAloGcm(AloGcmMessage push) {
        // Every shown caller uses this overload, so setting a content intent is always attempted.
        notifyAloGcm(push, true);
    }

    private void notifyAloGcm(AloGcmMessage push, boolean showWindow) {
        Prefs prefs = AloApplicationPrefs.getPrefs();
        // The notification preference defaults to on; when it is off nothing is posted, and
        // showGcmWindow checks the same preference.
        if (!prefs.getBoolean("options_notification", true)) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        if (prefs.getBoolean("options_sound", true)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        }
        if (prefs.getBoolean("options_vibration", true)) {
            // The pattern starts with no delay and then vibrates for 500 ms.
            builder.setVibrate(new long[]{0, 500});
        }

        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_list));

        if (showWindow) {

            // The content intent is set only if a current user exists after the chat service is
            // created; otherwise the notification has no tap action.
            ChatSoftService.get().createIfNotReady();

            if (ChatSoftService.get().getCurrentUser() != null) {
                builder.setContentIntent(UiIntents.get().getGcmContentIntent(AloGcmListenerService.this));

            } else {
                AppLog.e("[GCM]", "<AloGcmListenerService> wanted to run pending AloActivity but user information is not ready. so pass it.");
            }
        }

        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);

        String message = push.getPushMessage();

        builder.setContentTitle("Alo");
        builder.setContentText(message);
        builder.setTicker(message);

        Notification notify = builder.build();
        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyManager.notify(NOTIFYCATION_ID, notify);
    }

    private void showGcmWindow(final AloGcmMessage message) {

        Prefs prefs = AloApplicationPrefs.getPrefs();
        if (!prefs.getBoolean("options_notification", true)) {
            return;
        }

        // The window is shown on the handler's thread, and the handler is also passed to the
        // window.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlterGcmWindow.show(AloGcmListenerService.this, message, mHandler);
            }
        });

    }
}
