/*
 * Turns the key text into cipher key bytes through a SHA-256 digest and uses one new Cipher of the
 * fixed TRANSFORMATION per call. A value encrypted under one key text decrypts only under that
 * same text.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short values (ids, e-mails, paths) with the key the caller passes. The key
 * text is hashed (SHA-256) into an AES-256 key. The same value and key always give the same
 * text, since callers look encrypted values up. The result is Base64 text.
 */
public class AESUtil {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * Any key text is accepted whatever its length, because the digest is always 32 bytes; a null
	 * key throws inside the callers' try blocks.
	 */
	private static SecretKeySpec key(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	public static String encrypt(String value, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(key));
			return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to encrypt", e);
		}
	}

	public static String decrypt(String encrypted, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(key));
			// trim() drops surrounding blanks such as a trailing newline before Base64 decoding; a
			// wrong key, bad Base64, bad padding or null input all surface as
			// IllegalArgumentException.
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to decrypt", e);
		}
	}
}
