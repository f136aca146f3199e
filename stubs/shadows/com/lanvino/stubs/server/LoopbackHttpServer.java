// The start, address and stop shared by the tests' loopback HTTP servers (com.sun.net.httpserver):
// one context on a free port of 127.0.0.1, whose requests the subclass handles.
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackHttpServer {
	private final HttpServer mServer;

	protected LoopbackHttpServer(String context) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext(context, this::handle);
		mServer.start();
	}

	protected abstract void handle(HttpExchange exchange) throws IOException;

	/** The server's root, http://127.0.0.1:port. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}
}
