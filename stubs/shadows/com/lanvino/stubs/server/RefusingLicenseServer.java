// Replacement of the licence server, on loopback: it always refuses. Every request gets HTTP 400
// with the error document LicenseParser reads (errorCode 1202, licence not found, unless another
// refusal code is set). Point ESetting.CpLicenseServerUrl at getUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class RefusingLicenseServer extends LoopbackHttpServer {
	private volatile int mErrorCode = 1202;

	public RefusingLicenseServer() throws IOException {
		super("/");
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		ProvisioningServer.read(exchange.getRequestBody());
		ProvisioningServer.reply(exchange, 400, errorDocument(mErrorCode));
	}

	public static String errorDocument(int errorCode) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error><errorCode>" + errorCode
				+ "</errorCode><text>The licence was refused.</text><URL></URL></error>\n";
	}

	public void setErrorCode(int errorCode) { mErrorCode = errorCode; }

	@Override
	public String getUrl() { return super.getUrl() + "/license"; }
}
