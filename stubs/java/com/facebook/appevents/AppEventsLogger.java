// Stand-in for the Facebook SDK (app-event analytics): logs the app's activation only.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp " + context);
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivateApp " + context);
    }
}
