package com.zalleria.alo.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Starts a new GCM registration whenever the token is refreshed.
 */
public class AloInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        // A refreshed token reruns the full registration, which fetches and stores the new token.
        Intent intent = new Intent(this, AloRegistrationIntentService.class);
        startService(intent);
    }
}
