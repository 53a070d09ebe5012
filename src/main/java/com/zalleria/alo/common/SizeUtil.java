package com.zalleria.alo.common;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * File names of the item images on the media server, picked by the screen density bucket so a
 * device loads the variant drawn for it.
 */
public class SizeUtil {

    /**
     * [0] the item's list thumbnail, [1] the goods icon.
     */
    public static String[] getListSizeFileName() {
        String density = getDensityName();
        return new String[]{"list_" + density + ".png", "icon_" + density + ".png"};
    }

    public static String getBulletSizeFileName() {
        return "bullet_" + getDensityName() + ".png";
    }

    /**
     * [0] the selected tab image, [1] the normal one.
     */
    public static String[] getTabSizeFileName() {
        String density = getDensityName();
        return new String[]{"tab_on_" + density + ".png", "tab_off_" + density + ".png"};
    }

    private static String getDensityName() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }
}
