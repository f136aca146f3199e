// Stand-in for the Android Market licensing library (LVL): the fields of a licence server answer.
// Only the members this app uses.
package com.android.vending.licensing;

/**
 * Lacks LVL's nonce, versionCode and parse.
 */
public class ResponseData {
	public int responseCode;
	public String packageName;
	public String userId;
	public long timestamp;
	public String extra;
}
