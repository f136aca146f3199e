/*
 * Turns a user name and password into an Authorization header value and puts it on new request
 * parameters.
 */
package com.lanvino.common.util.http;

import android.util.Base64;

/**
 * Builds request parameters that carry the user's portal credentials as HTTP Basic
 * authorization.
 */
public class HttpAuthUtil
{
	public static HttpRequestParams getRogersHTTPAuthParams(String aUrl, String aUsername, String aPassword)
	{
		HttpRequestParams params = new HttpRequestParams(aUrl);
		params.addHeader("Authorization", basicAuthHeader(aUsername, aPassword));
		return params;
	}

	/**
	 * Null parts become empty, so "user" and "pw" give "Basic dXNlcjpwdw==". NO_WRAP keeps the
	 * value on one header line.
	 */
	static String basicAuthHeader(String aUsername, String aPassword)
	{
		String credentials = (aUsername == null ? "" : aUsername) + ":" + (aPassword == null ? "" : aPassword);
		return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}
}
