package com.teltevex.necon.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding text cipher. The key is the UTF-8 bytes of the key string (32 bytes gives
 * AES-256) and the IV is its first 16 bytes, so the same plain text always gives the same cipher
 * text. Cipher text is Base64 without line breaks.
 */
public class AES256Cipher {

    public static String AES_Encode(String str, String key) throws GeneralSecurityException {
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(enc, Base64.NO_WRAP);
    }

    /**
     * Throws on a wrong key or on text that is not this cipher's Base64 output.
     */
    public static String AES_Decode(String str, String key) throws GeneralSecurityException {
        byte[] dec = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(str, Base64.NO_WRAP));
        return new String(dec, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(Arrays.copyOf(k, 16)));
        return c;
    }
}
