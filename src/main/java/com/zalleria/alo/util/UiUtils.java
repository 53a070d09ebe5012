/*
 * Locks an activity to its current screen orientation and later releases it, plus a layout
 * direction query that always returns false.
 */
package com.zalleria.alo.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

public class UiUtils {

    public static void lockOrientation(Activity activity) {
        int current_orientation = activity.getResources().getConfiguration().orientation;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Rotations 180 and 270 map to the reverse orientation, and 0 and 90 to the normal one.
        // For example, landscape at 270 becomes REVERSE_LANDSCAPE and portrait at 90 becomes
        // PORTRAIT. Any other configuration orientation leaves the request unchanged.
        switch (rotation) {
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                if (current_orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                if (current_orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    public static void unlockOrientation(Activity activity) {
        // Hands orientation back to the sensor, which undoes lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Always false, so callers take the left-to-right path.
     */
    public static boolean isRtlMode() {
        return false;
    }

}
