/*
 * Fetches a push registration token on an IntentService worker thread and stores it in the app
 * prefs. It then subscribes the token to each topic in TOPICS and records whether every step
 * succeeded. Whatever the outcome, a "token_registration_complete" local broadcast is sent
 * afterwards.
 */
package com.zalleria.alo.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.io.IOException;

public class AloRegistrationIntentService extends IntentService {

    private static final String TAG = "AloRegistrationIntentService";

    /**
     * Each entry is subscribed as "/topics/" plus its name, so "global" becomes "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public AloRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Prefs prefs = SoftFactory.get().getApplicationPrefs();

        try {
            // Initially this call goes out to the network to retrieve GCM the token
            String token = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            AppLog.i("[GCM]", "GCM registration token received.");
            // The token is saved before subscribing, so it stays stored even if a later step
            // throws.
            prefs.putString("app_push_token", token);
            AppLog.i("[GCM]", "GCM token saved.");

            // Save the registration token (to the server)
            sendRegistrationToServer(token);
            subscribeTopics(token);

            // Remember that the token was handled successfully.
            prefs.putBoolean("app_sent_to_token_server", true);
        } catch (Exception e) {
            // Any exception thrown in the try block, including a subscription IOException, lands
            // here and sets the sent flag to false.
            AppLog.d("[GCM]", "GCM failed to complete token refresh: " + e.getMessage());
            prefs.putBoolean("app_sent_to_token_server", false);
        }

        // Notify UI that registration is complete.
        Log.d("[GCM]", "send token registration complete broadcast event.");
        // Reached after both the success path and the failure path.
        Intent registrationComplete = new Intent("token_registration_complete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // An IOException from any topic stops the loop and is handled by the catch in
            // onHandleIntent.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
