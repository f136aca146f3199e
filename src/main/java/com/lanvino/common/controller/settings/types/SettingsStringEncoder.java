package com.lanvino.common.controller.settings.types;

import android.util.Base64;

import com.lanvino.common.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodings of stored setting text: the escaping of separators inside serialized values, and
 * the encryption of secrets (AES/GCM with a random IV in front of the cipher text, so text made
 * with another key is refused; strings are Base64 of that). Settings written before settings version 4 used the old key; the upgrade
 * selects it while it reads them and goes back to the new key to write them again.
 */
public final class SettingsStringEncoder
{
	private static final String TAG = "SettingsStringEncoder";
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;

	private static final SecretKeySpec sOldKey = makeKey("settings-key-1");
	private static final SecretKeySpec sNewKey = makeKey("settings-key-2");
	/**
	 * The field is volatile, so a switch made by useOldKey or useNewKey is seen by every thread.
	 * Each encrypt or decrypt reads the field once, in init.
	 */
	private static volatile SecretKeySpec sKey = sNewKey;

	private SettingsStringEncoder() {}

	/**
	 * Until useNewKey is called, encrypt writes with the old key too, so the two calls must be
	 * paired.
	 */
	public static void useOldKey()
	{
		sKey = sOldKey;
	}

	public static void useNewKey()
	{
		sKey = sNewKey;
	}

	/**
	 * Writes each separator as the escape sequence, so the result can be joined with the
	 * separator and split at it again.
	 */
	public static String encodeSeparator(String value, String separator, String escape)
	{
		// The round trip holds only if the value does not already contain the escape text. With
		// ";" and "%3B", "a;b" becomes "a%3Bb" and decodes back to "a;b".
		return value == null ? null : value.replace(separator, escape);
	}

	public static String decodeSeparator(String value, String separator, String escape)
	{
		return value == null ? null : value.replace(escape, separator);
	}

	public static String encrypt(String value)
	{
		try
		{
			// The result is Base64 of the IV, the cipher text and a 16-byte tag. Five bytes of
			// text give 12 + 5 + 16 = 33 bytes, which is 44 characters.
			return Base64.encodeToString(encrypt(value.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * @throws IllegalArgumentException if the text is not made by encrypt with the current key
	 */
	public static String decrypt(String value)
	{
		try
		{
			return new String(decrypt(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static byte[] encrypt(byte[] data)
	{
		try
		{
			// Each call uses a fresh random IV, so the same text encrypts differently every time.
			// GCM needs an IV that is never repeated with the same key.
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// doFinal appends the 128-bit tag. decrypt checks it, so text made with another key or
			// changed text is refused.
			cipher.init(Cipher.ENCRYPT_MODE, sKey, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		}
		catch (Exception e)
		{
			Log.e(TAG, "encrypt failed", e);
			throw new RuntimeException("encrypt failed: " + e);
		}
	}

	public static byte[] decrypt(byte[] data)
	{
		// 12 bytes or fewer hold only an IV and no cipher text.
		if (data == null || data.length <= IV_LENGTH)
		{
			throw new IllegalArgumentException("Not an encrypted value.");
		}
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The IV is read from the first 12 bytes, as encrypt placed it.
			cipher.init(Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		}
		catch (Exception e)
		{
			Log.e(TAG, "decrypt failed: " + e);
			// Any failure, such as a wrong key, altered data or truncated data, becomes
			// IllegalArgumentException, the one error callers need to catch.
			throw new IllegalArgumentException("Not an encrypted value: " + e);
		}
	}

	private static SecretKeySpec makeKey(String seed)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			// The first 16 bytes of the SHA-256 digest make an AES-128 key.
			return new SecretKeySpec(hash, 0, 16, "AES");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
