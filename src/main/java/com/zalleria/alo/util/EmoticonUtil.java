/*
 * Maps sticker keys such as "sticker_001" to drawable resource ids and back. Both lookups share a
 * static map that is filled on first use.
 */
package com.zalleria.alo.util;

import android.text.TextUtils;

import com.zalleria.alo.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class EmoticonUtil {
    /**
     * Counts stickers by resource id arithmetic, which holds only while the ids from sticker_001
     * to sticker_052 are consecutive.
     */
    public static final int NO_OF_EMOTICONS = R.drawable.sticker_052 - R.drawable.sticker_001 + 1;
    public static int STICKER_START = R.drawable.sticker_001;
    public static int STICKER_END = R.drawable.sticker_052;

    /**
     * Insertion order is kept, so getStickerKey scans keys in ascending id order.
     */
    private static HashMap<String, Integer> stickerMap = new LinkedHashMap<>();

    // Builds the map from sticker key to drawable resource id
    public static void initSticker() {
        // Fills only an empty map, so repeated calls do not rebuild it.
        if(stickerMap != null && stickerMap.size() == 0) {
            for (short i = 1; i <= NO_OF_EMOTICONS; i++) {
                // Example: i = 7 gives key "sticker_007" mapped to STICKER_START + 6.
                stickerMap.put("sticker_" + String.format(Locale.US, "%03d", i), STICKER_START + (i-1));
            }
        }
    }

    // Method to retrieve the corresponding emoticons
    public static int getSticker(String key) {
        try {

            // Null or empty keys return -1 before the map is touched.
            if (key == null || key.length() == 0) {
                return -1;
            }

            if(stickerMap == null) return -1;
            if (stickerMap.isEmpty()) {
                initSticker();
            }

            if(stickerMap.size() == 0) return -1;

            if (TextUtils.isEmpty(key)) {
                return 0;
            } else {
                // An unknown key makes get return null, and unboxing it throws, which the catch
                // turns into -1.
                return stickerMap.get(key);
            }

        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Scans the map for an id inside the sticker range; ids outside the range or with no key give
     * an empty string.
     */
    public static String getStickerKey(int resourceId) {
        if(resourceId >= STICKER_START && resourceId <= STICKER_END) {
            if (stickerMap.isEmpty()) {
                initSticker();
            }

            //To return the corresponding string key for the image
            if (stickerMap.containsValue(resourceId) && !stickerMap.isEmpty()) {
                for (String key : stickerMap.keySet()) {
                    if (resourceId == stickerMap.get(key)) {
                        return key;
                    }
                }
            }
        }
        return "";
    }
}
