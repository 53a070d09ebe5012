// Stand-in for the Facebook SDK (sign-in service): told when the current access token changes.
// Tracking starts when it is made and ends with stopTracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTrackers = new ArrayList<>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (sTrackers) {
            if (!sTrackers.contains(this)) {
                sTrackers.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (sTrackers) {
            sTrackers.remove(this);
        }
    }

    static void notifyCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> trackers;
        synchronized (sTrackers) {
            trackers = new ArrayList<>(sTrackers);
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
