// Small working replacement of the Genband WAM REST service for single-stage dialing, on loopback
// (com.sun.net.httpserver). POST /rest/version/1/user/{user}/imrn with
// {"imrnRequest":{"realm","sourceAddress","destinationAddress"}} allocates the next IP multimedia
// routing number (IMRN) of the realm's pool and keeps the route it stands for. Every answer is
// {"imrnResponse":{"statusCode":n[,"imrn":...]}}: HTTP Basic with a wrong password is 403 (27), a
// user that is not the authenticated one 400 (27), a missing field 400 (5), an unknown realm 400
// (37), another method 405, another path 404. Point the WAM URL setting at getUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WamServer extends LoopbackHttpServer {
	private static final String BASE = "/rest/version/1/user/";

	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final Map<String, Long> mNextImrn = new LinkedHashMap<String, Long>();
	private final Map<String, String> mRoutes = new LinkedHashMap<String, String>();

	public WamServer() throws IOException {
		super("/");
	}

	public synchronized void addUser(String user, String password) {
		mPasswords.put(user, password);
	}

	/** Adds a realm whose IMRNs are handed out from firstImrn upwards. */
	public synchronized void addRealm(String realm, long firstImrn) {
		mNextImrn.put(realm, firstImrn);
	}

	/** Allocated IMRNs to the route each stands for, as "source>destination". */
	public synchronized Map<String, String> getRoutes() {
		return new LinkedHashMap<String, String>(mRoutes);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String body = ProvisioningServer.read(exchange.getRequestBody());
		if (!path.startsWith(BASE) || !path.endsWith("/imrn")) {
			reply(exchange, 404, 0, null);
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod()) && !"PUT".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, 0, null);
			return;
		}
		String caller = ProvisioningServer.user(exchange, mPasswords);
		if (caller == null) {
			reply(exchange, 403, 27, null);
			return;
		}
		String user = URLDecoder.decode(path.substring(BASE.length(), path.length() - "/imrn".length()), StandardCharsets.UTF_8);
		if (!user.equals(caller)) {
			reply(exchange, 400, 27, null);
			return;
		}
		String realm, source, destination;
		try {
			JSONObject request = new JSONObject(body).getJSONObject("imrnRequest");
			realm = request.optString("realm", "");
			source = request.optString("sourceAddress", "");
			destination = request.optString("destinationAddress", "");
		} catch (JSONException e) {
			reply(exchange, 400, 5, null);
			return;
		}
		if (realm.isEmpty() || source.isEmpty() || destination.isEmpty()) {
			reply(exchange, 400, 5, null);
		} else if (!mNextImrn.containsKey(realm)) {
			reply(exchange, 400, 37, null);
		} else {
			long imrn = mNextImrn.get(realm);
			mNextImrn.put(realm, imrn + 1);
			mRoutes.put(Long.toString(imrn), source + ">" + destination);
			reply(exchange, 200, 0, Long.toString(imrn));
		}
	}

	private static void reply(HttpExchange exchange, int httpStatus, int statusCode, String imrn) throws IOException {
		String body = "{\"imrnResponse\":{\"statusCode\":" + statusCode + (imrn == null ? "" : ",\"imrn\":\"" + imrn + "\"") + "}}";
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(httpStatus, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
