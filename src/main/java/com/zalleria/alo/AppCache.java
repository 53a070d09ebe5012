package com.zalleria.alo;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.Locale;

/**
 * Addresses of item media on the media host, and the greeting shown when a chat connects.
 */
public class AppCache {

    private static final String MEDIA_URL = "https://media.example/items/";

    /**
     * The URL of one file (a size variant, see common.SizeUtil) of the item itemId.
     */
    public static String getMediaUrl(String itemId, String fileName) {
        return MEDIA_URL + itemId + "/" + fileName;
    }

    /**
     * Shows the partner's language, named in that language, so the user can greet in it. The
     * view is left as it is when the locale is unknown.
     */
    public static void setGreeting(TextView view, String locale, String gender) {
        if (TextUtils.isEmpty(locale)) {
            return;
        }
        Locale partnerLocale = Locale.forLanguageTag(locale.replace('_', '-'));
        view.setText(partnerLocale.getDisplayLanguage(partnerLocale));
    }
}
