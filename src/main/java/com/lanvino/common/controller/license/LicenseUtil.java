/*
 * Provides SHA-1 hashing with uppercase hex encoding, and selects the app's base license type from
 * one character of a resource string.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.util.Utils;

import java.security.MessageDigest;

public class LicenseUtil
{
	private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	public static byte[] digestMessage(byte[] message)
	{
		try
		{
			MessageDigest hash = MessageDigest.getInstance("SHA-1");
			hash.update(message, 0, message.length);
			return hash.digest();
		}
		catch (Exception e)
		{
			// Any digest failure is rethrown unchecked, keeping only the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. Masking before the shift
	 * keeps negative bytes correct: (byte)0xA5 gives 'A' then '5'.
	 */
	public static String encodeBase16(byte[] bytes)
	{
		char[] chars = new char[2 * bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			chars[2 * i] = HEX_CHARS[(bytes[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	public static String digestMessageAndEncode(String message)
	{
		// getBytes uses the platform default charset, and the 20-byte SHA-1 digest becomes 40 hex
		// characters.
		String hashStr = encodeBase16(digestMessage(message.getBytes()));
		return hashStr;
	}

	public static EBaseLicenseType getAppBaseLicenseType()
	{
		// The separator character at index 4 of this resource marks the build's license type
		String typeMarker = Utils.getResourceString("commLogDateFormat");
		// The resource string must have at least five characters, or charAt throws. A character
		// matching none of the three cases falls back to eFree.
		if(typeMarker.charAt(4) == ' ')
			return EBaseLicenseType.eTrial;
		else if(typeMarker.charAt(4) == '-')
			return EBaseLicenseType.eAndroidMarket;
		else if(typeMarker.charAt(4) == '/')
			return EBaseLicenseType.eCounterpath;
		else
			return EBaseLicenseType.eFree;
	}

}
