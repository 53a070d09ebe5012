package com.zalleria.alo.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and IV the caller gives. A key of 16, 24 or 32 bytes is used
 * as it is; any other key is hashed with SHA-256 into a 256-bit key. An IV of 16 bytes is used as
 * it is; any other IV is hashed with MD5 into 16 bytes. Texts are encoded with charsetName, UTF-8
 * when it is null.
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final Charset mCharset;
    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    public AESUtil(String key, String iv, String charsetName) throws GeneralSecurityException {
        mCharset = Charset.forName(charsetName == null ? "UTF-8" : charsetName);

        byte[] keyBytes = key.getBytes(mCharset);
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            keyBytes = MessageDigest.getInstance("SHA-256").digest(keyBytes);
        }
        mKey = new SecretKeySpec(keyBytes, "AES");

        byte[] ivBytes = iv.getBytes(mCharset);
        if (ivBytes.length != 16) {
            ivBytes = MessageDigest.getInstance("MD5").digest(ivBytes);
        }
        mIv = new IvParameterSpec(ivBytes);
    }

    /**
     * Decrypts Base64 cipher text into the original string.
     */
    public String decrypt(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
        byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        return new String(plain, mCharset);
    }
}
