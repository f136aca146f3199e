// Plain stand-in for the remote-debug server (it commands the app, so it is not rebuilt), on
// loopback: an HTTP login that hands out a session cookie, and a WebSocket endpoint (served
// Java-WebSocket) that takes only that session. When the app says "init", it opens a support
// session and sends the app the commands it was given, keeping every message the app sends.
// Point ESetting.RemoteDebugAuthUrl at getAuthUrl() and ESetting.RemoteDebugUrl at getUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDebugServer {
	private static final String SESSION = "rd-session-1";
	private final HttpServer mAuth;
	private final WebSocketServer mSocket;
	private final List<String> mReceived = new ArrayList<String>();

	public RemoteDebugServer(final String... commands) throws Exception {
		mAuth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mAuth.createContext("/auth", exchange -> {
			ProvisioningServer.read(exchange.getRequestBody());
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + SESSION + "; Path=/");
			ProvisioningServer.reply(exchange, 200, "OK");
		});
		mAuth.start();
		final CountDownLatch started = new CountDownLatch(1);
		mSocket = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
			public void onStart() { started.countDown(); }
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				String cookie = handshake.getFieldValue("Cookie");
				if (cookie == null || !cookie.contains("JSESSIONID=" + SESSION))
					conn.close(1008, "no session");
			}
			public void onMessage(WebSocket conn, String text) {
				try {
					String content = new JSONObject(text).optString("content");
					synchronized (mReceived) { mReceived.add(content); }
					if ("init".equals(content)) {
						conn.send(request("init start", "R-42"));
						conn.send(request("init joined 600", null));
						for (String command : commands)
							conn.send(request(command, null));
					}
				} catch (JSONException e) {
					conn.close(1003, "not a message");
				}
			}
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
			public void onError(WebSocket conn, Exception ex) {}
		};
		mSocket.setReuseAddr(true);
		mSocket.start();
		if (!started.await(10, TimeUnit.SECONDS))
			throw new IOException("remote-debug socket did not start");
	}

	private static String request(String content, String refId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "REQUEST");
		json.put("content", content);
		json.put("source", "SERVER");
		json.putOpt("refId", refId);
		return json.toString();
	}

	public String getAuthUrl() { return "http://127.0.0.1:" + mAuth.getAddress().getPort() + "/auth"; }

	public String getUrl() { return "ws://127.0.0.1:" + mSocket.getPort() + "/"; }

	/** The contents of the messages the app sent, in order. */
	public List<String> getReceived() {
		synchronized (mReceived) { return new ArrayList<String>(mReceived); }
	}

	public void stop() throws InterruptedException {
		mAuth.stop(0);
		mSocket.stop(1000);
	}
}
