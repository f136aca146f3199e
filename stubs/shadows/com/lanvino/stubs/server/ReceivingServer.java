// Small working replacement of the send-log (WebDAV-like) and analytics receivers, on loopback.
// It stores what it receives: MKCOL creates a folder, HEAD answers whether a folder exists (404
// if not), PUT stores a file in an existing folder, POST stores the body under its path. Point
// the send-log client at getUrl() (system property sendlog.server.url) and the analytics client
// at getUrl() + "/analytics" (ESetting.VQmonFeedbackPostUrl).
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReceivingServer extends LoopbackHttpServer {
	private final Set<String> mFolders = new HashSet<String>();
	private final Map<String, String> mStored = new LinkedHashMap<String, String>();
	private final List<String> mRequests = new ArrayList<String>();

	public ReceivingServer() throws IOException {
		super("/");
	}

	public synchronized Map<String, String> getStored() { return new LinkedHashMap<String, String>(mStored); }

	/** "METHOD path" of every request, in order. */
	public synchronized List<String> getRequests() { return new ArrayList<String>(mRequests); }

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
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
