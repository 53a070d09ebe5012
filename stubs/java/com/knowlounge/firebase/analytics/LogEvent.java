// Stand-in for the com.knowlounge.firebase.analytics helper (Firebase Analytics events): each
// event is only logged.
package com.knowlounge.firebase.analytics;

import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Each event only goes to the debug log; the analytics handle passed in is ignored.
 */
public final class LogEvent {
    private static final String TAG = "LogEvent";

    private LogEvent() {
    }

    public static void logScreen(FirebaseAnalytics analytics, String screenName) {
        Log.d(TAG, "screen " + screenName);
    }

    public static void logDiscoverCall(FirebaseAnalytics analytics) {
        Log.d(TAG, "discover call");
    }

    public static void logTargetCall(FirebaseAnalytics analytics) {
        Log.d(TAG, "target call");
    }

    public static void logVideoFilter(FirebaseAnalytics analytics, String filterName) {
        Log.d(TAG, "video filter " + filterName);
    }

    public static void logOverlayFilter(FirebaseAnalytics analytics, String filterName) {
        Log.d(TAG, "overlay filter " + filterName);
    }
}
