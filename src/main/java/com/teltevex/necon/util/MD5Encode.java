/*
 * Hashes a string with MD5 and returns the digest as lowercase hex, two characters per byte,
 * produced by convertedToHex.
 */
package com.teltevex.necon.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 인코딩 유틸
 */
public class MD5Encode {

    /**
     * 해쉬코드로 만든다
     */
    private static String convertedToHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // The first pass takes the high nibble; & 0xf discards the sign bits that >>> leaves
            // on a promoted negative byte.
            int currentWord = b[i] >>> 4 & 0xf;
            int counter = 0;
            while (true) {
                if (0 <= currentWord && currentWord <= 9) {
                    sb.append((char) (currentWord + '0'));
                } else {
                    sb.append((char) (currentWord - 10 + 'a'));
                }
                currentWord = b[i] & 0xf;
                // The counter makes the loop run exactly twice, first for the high nibble and then
                // for the low one, so 0x3c gives '3' then 'c'.
                if (counter++ < 1) {
                    continue;
                }
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Md5 변환
     *
     * @param in 스트링 파라미터
     */
    public static String MD5(String in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messagedigest = MessageDigest.getInstance("MD5");
        // Passes the char count as the byte length; ISO-8859-1 writes one byte per char, so the
        // two match.
        messagedigest.update(in.getBytes("iso-8859-1"), 0, in.length());
        byte[] sig = messagedigest.digest();
        return convertedToHex(sig);
    }
}
