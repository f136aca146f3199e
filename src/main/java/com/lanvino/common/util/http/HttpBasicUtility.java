package com.lanvino.common.util.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * HTTP Basic authentication on an HttpURLConnection.
 */
public class HttpBasicUtility
{
	/**
	 * Prepares the connection (method, timeouts, user agent) and authenticates it. With
	 * aPreemptive the credentials go with the first request; otherwise they are sent only after
	 * the server answers 401, on a new connection to the same URL. The returned connection is the
	 * one to read the response from.
	 */
	public static HttpURLConnection handleHttpAuthentication(HttpURLConnection aConnection, String aUsername, String aPassword,
			String aMethod, int aTimeout, String aUserAgent, boolean aPreemptive, boolean aDoOutput, String aBody) throws IOException
	{
		String authHeader = HttpAuthUtil.basicAuthHeader(aUsername, aPassword);
		// Only the preemptive path sends the header with the first request.
		prepare(aConnection, aMethod, aTimeout, aUserAgent, aPreemptive ? authHeader : null, aDoOutput, aBody);
		if (aPreemptive)
			return aConnection;

		// Asking for the response code sends the request and its body; any answer other than 401
		// is returned as is.
		if (aConnection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
			return aConnection;

		// A connection that has already been sent can't be sent again, so a new one is opened to
		// the same URL.
		aConnection.disconnect();
		HttpURLConnection authConnection = (HttpURLConnection) aConnection.getURL().openConnection();
		// Only the redirect setting is carried over; everything else is set again by prepare.
		authConnection.setInstanceFollowRedirects(aConnection.getInstanceFollowRedirects());
		prepare(authConnection, aMethod, aTimeout, aUserAgent, authHeader, aDoOutput, aBody);
		return authConnection;
	}

	private static void prepare(HttpURLConnection aConnection, String aMethod, int aTimeout, String aUserAgent,
			String aAuthHeader, boolean aDoOutput, String aBody) throws IOException
	{
		aConnection.setRequestMethod(aMethod);
		aConnection.setConnectTimeout(aTimeout);
		aConnection.setReadTimeout(aTimeout);
		if (aUserAgent != null)
			aConnection.setRequestProperty("User-Agent", aUserAgent);
		if (aAuthHeader != null)
			aConnection.setRequestProperty("Authorization", aAuthHeader);
		// The body is written, and so sent, here; after a 401 it is written a second time on the
		// new connection.
		if (aDoOutput && aBody != null)
		{
			aConnection.setDoOutput(true);
			OutputStream out = aConnection.getOutputStream();
			// The body is always encoded as UTF-8.
			out.write(aBody.getBytes("UTF-8"));
			out.close();
		}
	}
}
