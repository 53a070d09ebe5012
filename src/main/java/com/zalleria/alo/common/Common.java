package com.zalleria.alo.common;

import android.content.res.Resources;

/**
 * Unit conversions with the screen density of the device.
 */
public class Common {

    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int px2dp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
