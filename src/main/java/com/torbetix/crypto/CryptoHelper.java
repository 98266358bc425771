/*
 * Wraps the platform AES-GCM cipher with a separate key for each code. Every encrypt or decrypt
 * call derives its key anew from the master key, which masterKey reads from private preferences
 * and creates on the first call. The two hmac-named methods take the same path, with the salt
 * length used as the code.
 */
package com.torbetix.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored fields with AES-GCM. The master key is made at random on first use
 * and kept in the application's private preferences; each code value (or salt length) gets its own
 * key derived from it, so text encrypted under one code only decrypts under the same code. Output is
 * Base64 of the 12-byte IV followed by the ciphertext.
 */
public class CryptoHelper {

	private static final String PREFERENCES = "cryptohelper";
	private static final String MASTER_KEY = "masterkey";
	private static final int IV_LENGTH = 12;

	private final Context context;
	private final SecureRandom random = new SecureRandom();

	public CryptoHelper(Context context) {
		this.context = context;
	}

	/**
	 * Encrypts data under the key of the given code value.
	 */
	public String encrypt(String data, int code) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV for each call means that encrypting the same text twice gives
		// different output. The IV is placed in front of the ciphertext so decrypt can recover it.
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(code), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * Decrypts text made by encrypt with the same code value; tampered text throws.
	 */
	public String decrypt(String data, int code) throws GeneralSecurityException {
		// Surrounding whitespace is trimmed before Base64 decoding. Input of 12 bytes or fewer
		// cannot hold an IV plus ciphertext and is rejected before the cipher is created.
		byte[] in = Base64.getDecoder().decode(data.trim());
		if (in.length <= IV_LENGTH) {
			throw new GeneralSecurityException("data too short");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(code), new GCMParameterSpec(128, in, 0, IV_LENGTH));
		// doFinal checks the 128-bit tag over everything after the IV and throws if any byte, or
		// the code, differs from what encrypt used.
		byte[] clear = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(clear, StandardCharsets.UTF_8);
	}

	/**
	 * Seals a stored expression under the key of the given salt length; computeHmacVariant with
	 * the same salt length gives the expression back.
	 */
	public String computeHmac(String expression, int saltLength) throws GeneralSecurityException {
		return encrypt(expression, saltLength);
	}

	/**
	 * Opens an expression sealed by computeHmac with the same salt length.
	 */
	public String computeHmacVariant(String expression, int saltLength)
			throws GeneralSecurityException {
		return decrypt(expression, saltLength);
	}

	private SecretKeySpec key(int code) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(masterKey(), "HmacSHA256"));
		// HMAC-SHA256 of the text "code:" plus the number gives 32 bytes. For example, code 7
		// hashes code:7, so codes 7 and 8 give unrelated keys.
		byte[] derived = mac.doFinal(("code:" + code).getBytes(StandardCharsets.UTF_8));
		// Only the first 16 of the 32 bytes are used, giving an AES-128 key.
		return new SecretKeySpec(derived, 0, 16, "AES");
	}

	/**
	 * Synchronized so that two threads on the same instance finding no stored key do not each
	 * create and store a different master key.
	 */
	private synchronized byte[] masterKey() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		String stored = preferences.getString(MASTER_KEY, null);
		if (stored == null) {
			byte[] key = new byte[32];
			random.nextBytes(key);
			stored = Base64.getEncoder().encodeToString(key);
			// commit writes synchronously, so the key is stored before its first use. If the
			// stored key is lost, nothing encrypted earlier can be decrypted.
			preferences.edit().putString(MASTER_KEY, stored).commit();
		}
		return Base64.getDecoder().decode(stored);
	}
}
