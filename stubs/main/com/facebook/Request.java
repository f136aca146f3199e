// Stand-in for the Facebook SDK 3 Graph API Request: there is no Facebook service here, so an
// executed request always completes, on the main thread, with a Response that holds an error and
// no graph object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public void executeAsync() {
		final Response response = new Response(null, new FacebookException("The Facebook service is not available: " + graphPath));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
