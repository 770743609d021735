package com.teltevex.necon.util;

import android.util.Base64;
import android.util.Log;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACipher {
	/**
	 * Key size in bits for generate().
	 */
	private static final int KEY_SIZE = 2048;
	
	/**
	 * generate KeyPair
	 * @return KeyPair.
	 * PrivateKey: key.getPrivate()
	 * PublicKey : key.getPublic()
	 */
	public static KeyPair generate() {
		try {
			SecureRandom sr = new SecureRandom();
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(KEY_SIZE, sr);
			return kpg.genKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RSA", "RSA key Pair error");
		}
		// Returns null when generation fails.
		return null;
	}
	
	/**
	 * Decryption
	 * @param key : key.getPrivate();
	 * @param text : received text.
	 * @return plain text.
	 */
	public static byte[] decrypt(Key key, byte[] text){
		try{
			// "RSA" alone takes the provider's default mode and padding, so both sides must agree
			// on that default.
			Cipher cipher = Cipher.getInstance("RSA");     
			cipher.init(Cipher.DECRYPT_MODE, key);         
			return cipher.doFinal(text);
		}catch (Exception e) { 
			Log.e("RSA", "Error while decrypting data: " + e.getMessage());
			// Unlike encrypt, a failure here throws instead of returning null.
			throw new RuntimeException(e);
        }
	}
	
	/**
	 * Decryption
	 * @param key : key.getPrivate();
	 * @param encodedText : received base64 String
	 * @return plain text.
	 */
	public static String decryptFromBase64(Key key, String encodedText){
		byte[] bs = Base64.decode(encodedText.getBytes(), Base64.DEFAULT);
		bs = decrypt(key, bs);
		// Uses the platform default charset; encryptToBase64 encodes with the same default.
		String r= new String(bs);
		String t = "";
		for(int i=0; i<r.length(); i++){		
			t = t + r.charAt(i);
		}		
		return t;
	}
	
	/**
	 * Encode to base64 byte.
	 * @param bytes
	 * @return base64 string.
	 */
	public static String encodeToBase64(byte[] bytes){
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	
	/**
	 * Decode from base64 String.
	 * @param s
	 * @return decoded string.
	 */
	public static String decodeToBase64(String s){
		return new String(Base64.decode(s.getBytes(), Base64.DEFAULT));
	}
	
	/**
	 * Encryption
	 * @param key : key.getPublic()
	 * @param text : message.
	 * @return encrypted bytes.
	 */
	public static byte[] encrypt(Key key, byte[] text) {
		try {
			Cipher cipher=Cipher.getInstance("RSA");				
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(text);
		} catch (Exception e) {
			Log.e("RSA", "Error while encrypting data: " + e.getMessage());
		}      
		// Returns null on failure, for example when the input exceeds what one RSA block can hold;
		// encryptToBase64 throws an IllegalStateException in that case.
		return null;
	}
	
	/**
	 * Encryption
	 * @param key : key.getPublic()
	 * @param text : message.
	 * @return encoded message.
	 */
	public static String encryptToBase64(Key key, String text){
		byte[] encrypted = encrypt(key, text.getBytes());
		if (encrypted == null) {
			throw new IllegalStateException("Error while encrypting data; see the RSA log for the cause");
		}
		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}
	
	/**
	 * Get Public key from base64 string.
	 * @param key : base64 string.
	 * @return Public key
	 */
	public static PublicKey getPublicKey(String key){
		// Expects base64 of an X.509 SubjectPublicKeyInfo; an invalid key spec returns null.
		byte [] publicBytes = Base64.decode(key, Base64.DEFAULT);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (InvalidKeySpecException e) {
		    e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Test encrypt message.
	 * @param publicKey
	 * @param message
	 * @return
	 */
	public static String testRSAMessage(String publicKey, String message){
		return encryptToBase64(getPublicKey(publicKey), message);
	}
	
	/**
	 * Random String
	 * Characters are ASCII codes 33 to 126.
	 * @param length : random string length
	 * @return
	 */
	public static String randomString(int length){
		SecureRandom random = new SecureRandom();
		StringBuffer s = new StringBuffer();
		for(int i=0; i<length; i++){
			s.append((char)(33 + random.nextInt(94)));
		}
		return s.toString();
	}
	
	/**
	 * For text "abc" and loc 0: 'a' is 97, 97 % 3 = 1, plus value 2 gives 3. loc must be a valid
	 * index, and empty text throws at charAt.
	 */
	public static int checkLength(String text, int loc, int value){
		return (text.charAt(loc)%(text.length()) + value);
	}
	
	public static String loopDecode(String encodeTxt, String key, int loc){
		// i is at least 2, so the loop decodes base64 at least once, i - 1 times in total.
		int i = checkLength(key, loc, 2);
		String sTotal = encodeTxt;
		for(int j=0; j<i-1; j++){
			encodeTxt = decodeToBase64(sTotal);
			sTotal = encodeTxt;
		}
		return encodeTxt;
	}
}
