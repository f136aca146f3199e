// Small working replacement of the push server, on loopback. It keeps its own SIP users and the
// subscriptions of the devices: a POST of the app's {"pushRequest": {...}} JSON with HTTP Basic
// credentials of that sipUser subscribes the device token ("subscribe": true) or withdraws it
// (false); wrong credentials get 401, a body that is no push request 400. It sends no pushes.
// Point ESetting.PushServerUrl at getUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer extends LoopbackHttpServer {
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, String> mSubscriptions = new LinkedHashMap<String, String>();
	private final List<String> mRequests = new ArrayList<String>();

	public PushServer() throws IOException {
		super("/push");
	}

	public synchronized void addUser(String user, String password) { mPasswords.put(user, password); }

	@Override
	public String getUrl() { return super.getUrl() + "/push"; }

	/** The device token subscribed for each SIP user. */
	public synchronized Map<String, String> getSubscriptions() { return new LinkedHashMap<String, String>(mSubscriptions); }

	/** "subscribe|unsubscribe user" of each accepted request, in order. */
	public synchronized List<String> getRequests() { return new ArrayList<String>(mRequests); }

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String body = ProvisioningServer.read(exchange.getRequestBody());
		int code;
		synchronized (this) {
			try {
				JSONObject request = new JSONObject(body).getJSONObject("pushRequest");
				String user = request.getString("sipUser");
				if (!user.equals(ProvisioningServer.user(exchange, mPasswords))) {
					code = 401;
				} else if (request.getBoolean("subscribe")) {
					mSubscriptions.put(user, request.getString("token"));
					mRequests.add("subscribe " + user);
					code = 200;
				} else {
					mSubscriptions.remove(user);
					mRequests.add("unsubscribe " + user);
					code = 200;
				}
			} catch (JSONException | IllegalArgumentException e) {
				code = 400;
			}
		}
		ProvisioningServer.reply(exchange, code, "");
	}
}
