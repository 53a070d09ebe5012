// Stand-in for Google Play services (GCM push): topic subscriptions are only remembered.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GcmPubSub {
    private static GcmPubSub sInstance;

    private final Set<String> mTopics = new LinkedHashSet<>();

    private GcmPubSub() {
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmPubSub();
        }
        return sInstance;
    }

    /**
     * Only records the topic; the real call registers it on GCM servers.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        mTopics.add(topic);
        Log.d("GcmPubSub", "subscribed " + topic);
    }
}
