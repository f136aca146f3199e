// Replacement of the licence server, on loopback: it always refuses. Every request gets HTTP 400
// with the error document LicenseParser reads (errorCode 1202, licence not found, unless another
// refusal code is set). Point ESetting.CpLicenseServerUrl at getUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class RefusingLicenseServer {
	private final HttpServer mServer;
	private volatile int mErrorCode = 1202;

	public RefusingLicenseServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			ProvisioningServer.read(exchange.getRequestBody());
			ProvisioningServer.reply(exchange, 400, errorDocument(mErrorCode));
		});
		mServer.start();
	}

	public static String errorDocument(int errorCode) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error><errorCode>" + errorCode
				+ "</errorCode><text>The licence was refused.</text><URL></URL></error>\n";
	}

	public void setErrorCode(int errorCode) { mErrorCode = errorCode; }

	public String getUrl() { return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/license"; }

	public void stop() { mServer.stop(0); }
}
