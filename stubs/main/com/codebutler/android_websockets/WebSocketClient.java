// Stand-in for the android-websockets library's WebSocketClient (not served). It hands the work
// on to the served Java-WebSocket client (org.java_websocket). Only the members this app calls.
// send() sends on a background thread; send2() sends on the caller's thread.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebSocketClient {

	public interface Listener {
		void onConnect();
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
	}

	private final URI mUri;
	private final Listener mListener;
	private final Map<String, String> mExtraHeaders = new HashMap<String, String>();
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();
	private org.java_websocket.client.WebSocketClient mClient;

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		mUri = uri;
		mListener = listener;
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				mExtraHeaders.put(header.getName(), header.getValue());
			}
		}
	}

	public Listener getListener() {
		return mListener;
	}

	public synchronized void connect() {
		if (mClient != null && mClient.isOpen()) {
			return;
		}
		mClient = new org.java_websocket.client.WebSocketClient(mUri, mExtraHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mListener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				mListener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				mListener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				mListener.onError(ex);
			}
		};
		mClient.connect();
	}

	public synchronized void disconnect() {
		if (mClient != null) {
			mClient.close();
		}
	}

	public void send(final String message) {
		mSender.execute(new Runnable() {
			public void run() {
				try {
					send2(message);
				} catch (Exception e) {
					mListener.onError(e);
				}
			}
		});
	}

	public void send2(String message) {
		org.java_websocket.client.WebSocketClient client;
		synchronized (this) {
			client = mClient;
		}
		if (client == null) {
			throw new IllegalStateException("not connected");
		}
		client.send(message);
	}
}
