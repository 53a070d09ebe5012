/*
 * Wraps android.util.Base64 with the DEFAULT flag to convert between strings or byte arrays and
 * Base64 text. Encoded output therefore carries line breaks.
 */
package com.zalleria.alo.util;

import android.util.Base64;

/**
 * BASE64 String을 인코딩/디코딩 하기 위한 클래스
 */
public class Base64Util {
    /**
     * BASE64String
     *
     * @param plainText 일반 문자열
     * @return Base64로 인코딩된 문자열
     */
    public static String getBase64Encode(String plainText) {
        // getBytes and new String both use the platform default charset.
        return new String(Base64.encode(plainText.getBytes(), Base64.DEFAULT));
    }

    public static String getBase64Decode(String base64Text) {
        // Unlike decode, this throws on malformed Base64 input instead of returning null.
        return new String(Base64.decode(base64Text.getBytes(), Base64.DEFAULT));
    }

    public static String encode(byte[] data) {
        return new String(Base64.encode(data, Base64.DEFAULT));
    }

    public static byte[] decode(String data) {
        try {
            // Decodes the UTF-8 bytes of the text; malformed input makes Base64.decode throw,
            // which is caught so the method returns null.
            return Base64.decode(data.getBytes("utf-8"), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] encodeBase64(byte[] data) {
        return Base64.encode(data, Base64.DEFAULT);
    }

    public static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
