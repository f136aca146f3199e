/*
 * Builds an Xsi-Actions URL for each service or directory of a user, then sends one HTTP request
 * through request, which adds basic authentication and turns any non-2xx status or I/O error into
 * a BroadWorksException carrying a resource-string message. Loads GET the XML and hand it to an
 * XsiParser method through load; changes PUT or POST the XML made by serialize; deletions send
 * DELETE with no body. All members are static and share no mutable state, and each call opens and
 * disconnects its own connection, blocking on the network while it runs.
 */
package com.lanvino.common.util.broadworks;

import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.broadworks.xml.XsiNames;
import com.lanvino.common.util.broadworks.xml.XsiParser;
import com.lanvino.common.util.broadworks.xml.XsiSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * Reads and changes the BroadWorks services, call logs and enterprise directory of a user over the
 * Xsi-Actions REST interface of the Xsi server, with HTTP basic authentication. Every failure is
 * thrown as a BroadWorksException whose message can be shown to the user.
 */
public class BroadWorksConnectionManager {

	private static final String LOG_TAG = "BroadWorksConnectionManager";
	/**
	 * Path placed between the server base and the encoded user id; serviceUrl and directoryUrl
	 * then append /services/ or /directories/ and the name.
	 */
	private static final String XSI_ACTIONS = "/com.broadsoft.xsi-actions/v2.0/user/";
	/**
	 * Milliseconds, applied to both the connect and the read timeout of every request, so a
	 * stalled call can block for about 30 s in each phase.
	 */
	private static final int TIMEOUT = 30000;

	public static BroadWorksAnywhere loadBroadWorksAnywhere(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(serviceUrl(xsiServer, userName, domain, XsiNames.BROADWORKS_ANYWHERE), userName, domain, password, XsiParser::parseBroadWorksAnywhere);
	}

	public static void setBroadWorksAnywhere(BroadWorksAnywhere obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		put(serviceUrl(xsiServer, userName, domain, XsiNames.BROADWORKS_ANYWHERE), obj, userName, domain, password);
	}

	public static void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		// A new location is POSTed under the Anywhere service's location collection, with the
		// serialized location as the body.
		request("POST", serviceUrl(xsiServer, userName, domain, XsiNames.BROADWORKS_ANYWHERE) + "/" + XsiNames.BW_ANYWHERE_LOCATION, userName, domain, password, serialize(obj));
	}

	public static void deleteBroadWorksAnywhereLocation(String userName, String domain, String password, String xsiServer, String phoneNumber) throws BroadWorksException {
		// The phone number is URL-encoded as the last path segment, so a leading '+' goes out as
		// %2B rather than being read as a space.
		request("DELETE", serviceUrl(xsiServer, userName, domain, XsiNames.BROADWORKS_ANYWHERE) + "/" + XsiNames.BW_ANYWHERE_LOCATION + "/" + encode(phoneNumber), userName, domain, password, null);
	}

	public static CallForwardingAlways loadCallForwardingAlways(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(serviceUrl(xsiServer, userName, domain, XsiNames.CALL_FORWARDING_ALWAYS), userName, domain, password, XsiParser::parseCallForwardingAlways);
	}

	public static void setCallForwardingAlways(CallForwardingAlways obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		put(serviceUrl(xsiServer, userName, domain, XsiNames.CALL_FORWARDING_ALWAYS), obj, userName, domain, password);
	}

	public static CallForwardingBusy loadCallForwardingBusy(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(serviceUrl(xsiServer, userName, domain, XsiNames.CALL_FORWARDING_BUSY), userName, domain, password, XsiParser::parseCallForwardingBusy);
	}

	public static void setCallForwardingBusy(CallForwardingBusy obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		put(serviceUrl(xsiServer, userName, domain, XsiNames.CALL_FORWARDING_BUSY), obj, userName, domain, password);
	}

	public static CallForwardingNoAnswer loadCallForwardingNoAnswer(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(serviceUrl(xsiServer, userName, domain, XsiNames.CALL_FORWARDING_NO_ANSWER), userName, domain, password, XsiParser::parseCallForwardingNoAnswer);
	}

	public static void setCallForwardingNoAnswer(CallForwardingNoAnswer obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		put(serviceUrl(xsiServer, userName, domain, XsiNames.CALL_FORWARDING_NO_ANSWER), obj, userName, domain, password);
	}

	public static DoNotDisturb loadDoNotDisturb(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(serviceUrl(xsiServer, userName, domain, XsiNames.DO_NOT_DISTURB), userName, domain, password, XsiParser::parseDoNotDisturb);
	}

	public static void setDoNotDisturb(DoNotDisturb obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		put(serviceUrl(xsiServer, userName, domain, XsiNames.DO_NOT_DISTURB), obj, userName, domain, password);
	}

	public static RemoteOffice loadRemoteOffice(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(serviceUrl(xsiServer, userName, domain, XsiNames.REMOTE_OFFICE), userName, domain, password, XsiParser::parseRemoteOffice);
	}

	public static void setRemoteOffice(RemoteOffice obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		put(serviceUrl(xsiServer, userName, domain, XsiNames.REMOTE_OFFICE), obj, userName, domain, password);
	}

	public static SimultaneousRingPersonal loadSimultaneousRingPersonal(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(serviceUrl(xsiServer, userName, domain, XsiNames.SIMULTANEOUS_RING), userName, domain, password, XsiParser::parseSimultaneousRingPersonal);
	}

	public static void setSimultaneousRingPersonal(SimultaneousRingPersonal obj, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		put(serviceUrl(xsiServer, userName, domain, XsiNames.SIMULTANEOUS_RING), obj, userName, domain, password);
	}

	public static CallLogs loadCallLogs(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		// Call logs and the enterprise directory sit under /directories rather than /services,
		// hence directoryUrl.
		return load(directoryUrl(xsiServer, userName, domain, XsiNames.CALL_LOGS), userName, domain, password, XsiParser::parseCallLogs);
	}

	public static void deleteAllCallLogs(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		request("DELETE", directoryUrl(xsiServer, userName, domain, XsiNames.CALL_LOGS), userName, domain, password, null);
	}

	public static Enterprise loadEnterprise(String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		return load(directoryUrl(xsiServer, userName, domain, XsiNames.ENTERPRISE), userName, domain, password, XsiParser::parseEnterprise);
	}

	/**
	 * Asks the server to place a call to the number from the user's own phone (click to dial).
	 */
	public static void callEnterpriseNumber(String phoneNumber, String userName, String domain, String password, String xsiServer) throws BroadWorksException {
		// The number travels as the address query parameter; encoding turns '+' into %2B so it is
		// not read as a space. The response body is read but not used.
		request("POST", baseUrl(xsiServer) + XSI_ACTIONS + encode(userId(userName, domain)) + "/calls/new?address=" + encode(phoneNumber), userName, domain, password, null);
	}

	// ================================================================================
	//  Http
	// ================================================================================

	/**
	 * The Xsi server setting is a host name (https is used) or a whole URL; when it is empty the
	 * default Xsi host is used.
	 */
	private static String baseUrl(String xsiServer) {
		// Null or empty falls back to the default host; any other value is trimmed first.
		String server = TextUtils.isEmpty(xsiServer) ? XsiNames.BS_HOST : xsiServer.trim();
		// A setting without a scheme, such as a bare host name, gets https; one that already names
		// a scheme keeps it.
		if (!server.contains("://")) {
			server = "https://" + server;
		}
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}

	private static String serviceUrl(String xsiServer, String userName, String domain, String service) throws BroadWorksException {
		// The user id is URL-encoded as a path segment, so 100@d is sent as 100%40d; the service
		// name is appended as it is.
		return baseUrl(xsiServer) + XSI_ACTIONS + encode(userId(userName, domain)) + "/services/" + service;
	}

	private static String directoryUrl(String xsiServer, String userName, String domain, String directory) throws BroadWorksException {
		return baseUrl(xsiServer) + XSI_ACTIONS + encode(userId(userName, domain)) + "/directories/" + directory;
	}

	/**
	 * The Xsi user id is user@domain; a user name that already holds a domain is used as it is.
	 */
	private static String userId(String userName, String domain) throws BroadWorksException {
		// Checked before any network use: an empty user name stops the URL building, and with it
		// the request, with the no-account message.
		if (TextUtils.isEmpty(userName)) {
			throw new BroadWorksException(Utils.getResourceString("tBroadWorksNoAccount"));
		}
		// Examples: user 100 with domain d gives 100@d; 100@e stays 100@e; with an empty domain
		// the bare 100 is used.
		return (userName.contains("@") || TextUtils.isEmpty(domain)) ? userName : userName + "@" + domain;
	}

	private static String encode(String value) throws BroadWorksException {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new BroadWorksException(e.getMessage(), e);
		}
	}

	private static void put(String url, Object obj, String userName, String domain, String password) throws BroadWorksException {
		request("PUT", url, userName, domain, password, serialize(obj));
	}

	private static String serialize(Object obj) throws BroadWorksException {
		try {
			// Dispatches on the runtime type to the matching XsiSerializer overload; anything not
			// matched above is cast to SimultaneousRingPersonal, so another type fails the cast
			// and, like any serializer error, comes out as a BroadWorksException.
			if (obj instanceof BroadWorksAnywhere) return XsiSerializer.serialize((BroadWorksAnywhere) obj);
			if (obj instanceof BroadWorksAnywhereLocation) return XsiSerializer.serialize((BroadWorksAnywhereLocation) obj);
			if (obj instanceof CallForwardingAlways) return XsiSerializer.serialize((CallForwardingAlways) obj);
			if (obj instanceof CallForwardingBusy) return XsiSerializer.serialize((CallForwardingBusy) obj);
			if (obj instanceof CallForwardingNoAnswer) return XsiSerializer.serialize((CallForwardingNoAnswer) obj);
			if (obj instanceof DoNotDisturb) return XsiSerializer.serialize((DoNotDisturb) obj);
			if (obj instanceof RemoteOffice) return XsiSerializer.serialize((RemoteOffice) obj);
			return XsiSerializer.serialize((SimultaneousRingPersonal) obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage(), e);
		}
	}

	/** What reads a service document into its object. */
	private interface XsiReader<T> {
		/**
		 * Unlike java.util.function.Function, read may throw checked exceptions, so parser methods
		 * that declare them still fit as method references.
		 */
		T read(String xml) throws Exception;
	}

	/** GETs a document and reads it; a document that doesn't parse is a failure of the server's answer. */
	private static <T> T load(String url, String userName, String domain, String password, XsiReader<T> reader) throws BroadWorksException {
		// Request failures pass through unchanged with their own message; only the parse step
		// below is mapped to the invalid-response message.
		String xml = request("GET", url, userName, domain, password, null);
		try {
			return reader.read(xml);
		} catch (Exception e) {
			throw parseFailure(e);
		}
	}

	/**
	 * Logs the parser's detail and returns the exception rather than throwing it; load throws it,
	 * so the compiler sees that branch end there.
	 */
	private static BroadWorksException parseFailure(Exception e) {
		Log.w(LOG_TAG, "Unreadable Xsi response: " + e.getMessage());
		return new BroadWorksException(Utils.getResourceString("tBroadWorksInvalidResponse"), e);
	}

	/**
	 * Sends one request and returns the response body. A status other than 2xx is thrown with
	 * the message that fits it.
	 */
	private static String request(String method, String url, String userName, String domain, String password, String body) throws BroadWorksException {
		HttpURLConnection connection = null;
		try {
			Log.d(LOG_TAG, method + " " + url);
			// The cast holds for http and https URLs, which baseUrl supplies when the setting has
			// no scheme; a malformed URL throws MalformedURLException, an IOException, and ends as
			// the no-connection message.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			// Basic credentials use the same user id as the URL, unencoded, followed by a colon
			// and the password; a null password gives 100@d: with nothing after the colon.
			String credentials = userId(userName, domain) + ":" + (password == null ? "" : password);
			// NO_WRAP keeps the Base64 text on one line; Android's default flags insert line
			// breaks, which would split the header value.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			if (body != null) {
				// The body is encoded before anything is written so its byte length is known; the
				// charset named in Content-Type has to match this encoding.
				byte[] bytes = body.getBytes("ISO-8859-1");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=ISO-8859-1");
				// Fixed-length streaming announces exactly bytes.length, so writing more or fewer
				// bytes makes the request fail with an IOException.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream os = connection.getOutputStream();
				os.write(bytes);
				os.close();
			}
			int status = connection.getResponseCode();
			Log.d(LOG_TAG, "Http response code: " + status);
			// Any status outside 200..299 is thrown before getInputStream, which would itself
			// throw an IOException for error codes; a BroadWorksException is not an IOException,
			// so the catches below let it through.
			if (status < 200 || status > 299) {
				throw new BroadWorksException(errorMessage(status));
			}
			return read(connection.getInputStream());
		} catch (UnknownHostException e) {
			throw new BroadWorksException(Utils.getResourceString("tUnknownHost") + " : " + e.getMessage(), e);
		} catch (IOException e) {
			throw new BroadWorksException(Utils.getResourceString("tBroadWorksNoConnection") + "\n" + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 401 and 403 share the wrong-credentials message; any unlisted code, such as 405, gets the
	 * generic message with (HTTP 405) appended.
	 */
	private static String errorMessage(int status) {
		switch (status) {
		case 400:
			return Utils.getResourceString("tBadRequest");
		case 401:
		case 403:
			return Utils.getResourceString("tUsernameOrPasswordIsIncorrect");
		case 404:
			return Utils.getResourceString("tBroadWorksServiceNotAssigned");
		case 500:
			return Utils.getResourceString("tInternalServerError");
		case 503:
			return Utils.getResourceString("tServiceUnavailable");
		default:
			return Utils.getResourceString("tTheOperationCouldnotBeCompleted") + " (HTTP " + status + ")";
		}
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// With a non-empty buffer read never returns 0, so the loop stops only at -1, the end of
		// the stream.
		while ((n = is.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		// Closed once the whole body is copied; disconnect in request then releases the
		// connection.
		is.close();
		// The response is decoded as UTF-8 regardless of any charset in the response headers and
		// of the ISO-8859-1 used for request bodies.
		return out.toString("UTF-8");
	}
}
