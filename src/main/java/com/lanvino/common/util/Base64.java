package com.lanvino.common.util;

/**
 * Base64 as used for HTTP basic credentials and XMPP avatars: encodeBytes gives one line with no
 * line breaks, decode skips line breaks and white space.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// NO_WRAP: no line breaks at all, not even a trailing one, as a header value needs.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		// Throws IllegalArgumentException on bad characters or bad padding.
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
