/*
 * Static helpers that form-encode and decode text as UTF-8, returning an empty string for null or
 * empty input.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Urls {
    public static String encode(String href) {
        if(TextUtils.isEmpty(href)) return "";
        String encodedHref = "";
        try {
            // Uses form encoding, so "a b&c" becomes "a+b%26c". UTF-8 is always supported, so this
            // catch is not reached.
            encodedHref = URLEncoder.encode(href, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedHref;
    }

    public static String decode(String href) {
        if(TextUtils.isEmpty(href)) return "";
        String decodedHref = "";
        try {
            // A "+" decodes to a space. A malformed percent escape throws
            // IllegalArgumentException, which this method does not catch.
            decodedHref = URLDecoder.decode(href, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedHref;
    }
}
