/*
 * Wraps javax.crypto AES in CBC mode with PKCS5 padding. encrypt and decrypt both go through
 * crypt, which builds a new Cipher on each call, so an instance holds no state. Any failure comes
 * back as null. Examples are a key that is not 16, 24 or 32 bytes, an IV that is not 16 bytes, or
 * bad padding on decrypt.
 */
package com.zenlelor.util.net;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.zenlelor.util.log.UtilLog;

/**
 * AES (CBC, PKCS5 padding) with 16-byte keys and IVs.
 */
public class CrypterSession
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * Encrypts data.
	 *
	 * @return the cipher text, or null if the cipher failed
	 */
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data)
	{
		return crypt(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	/**
	 * Decrypts data made by encrypt with the same key and IV.
	 *
	 * @return the plain bytes, or null if the cipher failed
	 */
	public byte[] decrypt(byte[] key, byte[] iv, byte[] data)
	{
		return crypt(Cipher.DECRYPT_MODE, key, iv, data);
	}

	/**
	 * Converts a hex string (two digits a byte, either case) to its bytes.
	 */
	public static byte[] hexToByte(String hex)
	{
		// Each pair of digits makes one byte, so "0aFF" gives {0x0A, 0xFF}. A final odd digit is
		// ignored because the length is halved with rounding down.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			UtilLog.e("CrypterSession", "AES failed: " + e);
			return null;
		}
	}
}
