/*
 * Builds TLS sockets for the Apache HTTP client's connection scheme from one SSLContext, made on
 * first use, whose trust manager passes every certificate chain. createSocket gives an unconnected
 * TLS socket; connectSocket binds and connects it with the connect and read timeouts taken from
 * the request's HttpParams; the layered createSocket wraps a socket that is already connected, as
 * a proxy tunnel needs.
 */
package com.lanvino.common.controller.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS socket factory that accepts any server certificate. It is used where the content is checked
 * on its own (the licence server's signed answers) or where the user chose to skip certificate
 * checks.
 */
@SuppressWarnings("deprecation")
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext mSslContext = null;

	/**
	 * Both checks return without throwing, so any chain passes; getAcceptedIssuers names no
	 * issuer.
	 */
	private static class AcceptAllTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		@Override
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	}

	/**
	 * Synchronized so that two threads asking at once build a single context; a failure in
	 * getInstance or init comes out as an IOException with the cause's message, and the field
	 * stays null, so the next call tries again.
	 */
	public synchronized SSLContext getSSLContext() throws IOException {
		if (mSslContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new AcceptAllTrustManager() }, new SecureRandom());
				mSslContext = context;
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
		return mSslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		// A socket handed in by the caller is reused; with null a new unconnected one is made
		// here.
		SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			// A negative port becomes 0, which lets the system pick a local port; a null address
			// binds the wildcard address.
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// A connect timeout of 0 waits without limit; the read timeout is set only after the
		// connection is up.
		sslsock.connect(new InetSocketAddress(host, port), connTimeout);
		sslsock.setSoTimeout(soTimeout);
		return sslsock;
	}

	@Override
	public boolean isSecure(Socket sock) {
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
