/*
 * Static AES helpers in ECB mode with PKCS5 padding, using a key made directly from the bytes of
 * the given string; those bytes must be 16, 24 or 32 long. encrypt returns single-line Base64 and
 * decrypt reverses it. Both return null when the cipher step fails.
 */
package com.prilarex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class aesSecurity {

	public static String encrypt(String data, String yourKey)
	{
		byte[] encrypted = null;		
		
		try {
			SecretKeySpec key = new SecretKeySpec(yourKey.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encrypted = cipher.doFinal(data.getBytes());
		} catch(Exception e)
		{
			System.out.println(e.toString());
			return null;
		}	
		
		String encrypt = "";		
		try 
		{
			// Base64.DEFAULT inserts line breaks, so the platform separator is stripped to keep
			// the result on one line.
			encrypt = new String(android.util.Base64.encode(encrypted , android.util.Base64.DEFAULT),"UTF-8");
			encrypt = encrypt.replaceAll(System.getProperty("line.separator"), "");
		} catch (Exception e)
		{
		}
		
		return encrypt;
	}
	
	public static String decrypt(String encrypted, String yourKey) 
	{
		byte[] decrypted = null;

		try 
		{
			SecretKeySpec key = new SecretKeySpec(yourKey.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			decrypted = cipher.doFinal(android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT));          
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return null;
		}
		
		// The bytes are decoded with the platform default charset, while encrypt used getBytes
		// with that same default.
		return new String(decrypted);
	}
}
