package com.jalrelin.data;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption of the payloads. While no key is set, data passes through unchanged.
 * With a key, data is encrypted with AES under a key of keySize bits made from the key text, with
 * a fresh IV each time, and written as Base64 text of the serialized EncryptedObject.
 */
public class DataEncryption {

	/**
	 * The shared key text; null means encryption is off.
	 */
	public static String encryptionKey = null;

	/**
	 * AES key size in bits: 128, 192 or 256.
	 */
	public static int keySize = 128;

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encryptData(String data) {
		if (encryptionKey == null || data == null) {
			return data;
		}
		return encrypt(data, makeKey(encryptionKey, keySize));
	}

	/**
	 * Returns null when the data can't be decrypted with the current key.
	 */
	public static String decryptData(String data) {
		if (encryptionKey == null || data == null) {
			return data;
		}
		return decrypt(data, makeKey(encryptionKey, keySize));
	}

	/**
	 * Always encrypts, with a 256 bit key made from the Diffie-Hellman shared secret, so that only
	 * the server that shares the secret can read the text.
	 */
	public static String encryptForServer(String data, String sharedSecret) {
		return encrypt(data, makeKey(sharedSecret, 256));
	}

	private static byte[] makeKey(String keyText, int bits) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					keyText.getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(digest, bits / 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encrypt(String data, byte[] key) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			String json = new DataSerializer().serializeObject(new EncryptedObject(iv, encrypted));
			return BrBase64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decrypt(String data, byte[] key) {
		try {
			String json = new String(BrBase64.decodeFromString(data), StandardCharsets.UTF_8);
			EncryptedObject obj = new DataSerializer().deserializeObject(json, EncryptedObject.class);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(obj.iv));
			return new String(cipher.doFinal(obj.data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e("DataEncryption", "Could not decrypt data: " + e);
			return null;
		}
	}
}
