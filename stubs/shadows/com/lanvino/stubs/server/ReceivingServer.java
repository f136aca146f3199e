// Small working replacement of the send-log (WebDAV-like) and analytics receivers, on loopback.
// It stores what it receives: MKCOL creates a folder, HEAD answers whether a folder exists (404
// if not), PUT stores a file in an existing folder, POST stores the body under its path. Point
// the send-log client at getUrl() (system property sendlog.server.url) and the analytics client
// at getUrl() + "/analytics" (ESetting.VQmonFeedbackPostUrl).
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReceivingServer {
	private final HttpServer mServer;
	private final Set<String> mFolders = new HashSet<String>();
	private final Map<String, String> mStored = new LinkedHashMap<String, String>();
	private final List<String> mRequests = new ArrayList<String>();

	public ReceivingServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized Map<String, String> getStored() { return new LinkedHashMap<String, String>(mStored); }

	/** "METHOD path" of every request, in order. */
	public synchronized List<String> getRequests() { return new ArrayList<String>(mRequests); }

	public void stop() { mServer.stop(0); }

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		String body = ProvisioningServer.read(exchange.getRequestBody());
		int code;
		synchronized (this) {
			mRequests.add(method + " " + path);
			String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
			if ("HEAD".equals(method)) {
				code = mFolders.contains(path) ? 200 : 404;
			} else if ("MKCOL".equals(method)) {
				code = mFolders.add(path) ? 201 : 405;
			} else if ("PUT".equals(method)) {
				code = mFolders.contains(parent) ? 201 : 409;
				if (code == 201) mStored.put(path, body);
			} else if ("POST".equals(method)) {
				mStored.put(path, body);
				code = 200;
			} else {
				code = 405;
			}
		}
		ProvisioningServer.reply(exchange, code, code == 200 && "POST".equals(method) ? "OK" : "");
	}
}
