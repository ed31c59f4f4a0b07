/*
 * An AES/CBC/PKCS7Padding cipher whose 32-byte key is a SHA-256 digest and whose IV comes from
 * getIV. encrypt and decrypt re-initialise the one shared Cipher on each call, so an instance
 * should not be used from several threads at once. Ciphertext travels as Base64 with line
 * separators removed.
 */
package com.prilarex;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class crypto {
	private final Cipher cipher;
	private final SecretKeySpec key;
	private AlgorithmParameterSpec spec;

	public crypto(String key) throws Exception {
		// derive a 256-bit AES key from the SHA-256 hash of a fixed secret
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update("SECRET_KEY_PLACEHOLDER".getBytes("UTF-8"));
		final byte[] keyBytes = new byte[32];
		// SHA-256 yields exactly 32 bytes, so the copy fills a 256-bit AES key.
		System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);

		cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		this.key = new SecretKeySpec(keyBytes, "AES");

		spec = getIV();
	}

	public AlgorithmParameterSpec getIV() {
		// CBC needs a 16-byte IV, which this 16-character string provides.
		return new IvParameterSpec("0000000000000000".getBytes());
	}

	public String encrypt(String plainValue) throws Exception {
		// Re-initialising on every call resets the cipher state left over from the previous
		// operation.
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, spec);
		byte[] encrypted = cipher.doFinal(plainValue.getBytes("UTF-8"));
		
		return new String(android.util.Base64.encode(encrypted , android.util.Base64.DEFAULT),"UTF-8").replaceAll(System.getProperty("line.separator"), "");
	}

	/**
	 * Returns an empty string instead of throwing on any failure, such as bad Base64, a wrong key
	 * or bad padding.
	 */
	public String decrypt(String encryptedValue) throws Exception {
		try
		{
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, spec);
			byte[] decodedValue = Base64.decode(encryptedValue, android.util.Base64.DEFAULT);
			byte[] decryptedVal = cipher.doFinal(decodedValue);
			return new String(decryptedVal, "UTF-8");
		}
		catch (Exception e) 
		{
		}
		
		return "";
	}
}
