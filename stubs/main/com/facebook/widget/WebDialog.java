// Stand-in for the Facebook SDK 3 web feed dialog (Facebook, a sign-in service that is not
// rebuilt): showing it posts at once when the session handed to it is signed in (only a test's
// own call signs in, Session.setSignInForTest), and ends with an error otherwise.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	private static int posts;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, listener);
		}
	}

	private final Session session;
	private final OnCompleteListener listener;

	private WebDialog(Session session, OnCompleteListener listener) {
		this.session = session;
		this.listener = listener;
	}

	/**
	 * Unlike the SDK, no dialog appears and the listener runs before show returns.
	 */
	public void show() {
		if (listener == null) {
			return;
		}
		if (session != null && session.isOpened()) {
			Bundle values = new Bundle();
			values.putString("post_id", Integer.toString(++posts));
			listener.onComplete(values, null);
		} else {
			listener.onComplete(new Bundle(), new FacebookException("Not signed in to Facebook."));
		}
	}
}
