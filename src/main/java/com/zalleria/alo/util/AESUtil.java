package com.zalleria.alo.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and IV the caller gives (16, 24 or 32 bytes of key, 16 of IV;
 * others fail when decrypting). Texts are encoded with charsetName, UTF-8 when it is null.
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final Charset mCharset;
    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    public AESUtil(String key, String iv, String charsetName) throws GeneralSecurityException {
        mCharset = Charset.forName(charsetName == null ? "UTF-8" : charsetName);

        mKey = new SecretKeySpec(key.getBytes(mCharset), "AES");
        mIv = new IvParameterSpec(iv.getBytes(mCharset));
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
