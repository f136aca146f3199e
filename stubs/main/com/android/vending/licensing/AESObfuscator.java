// Stand-in for the Android Market licensing library (LVL): the obfuscator keyed by salt, package
// and device. Only its constructor is called by this app.
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	/**
	 * Ignores its arguments, unlike LVL.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
