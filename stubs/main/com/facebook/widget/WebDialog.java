// Stand-in for the Facebook SDK 3 web feed dialog: there is no Facebook service to post to, so
// showing it completes at once with an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}

	private final OnCompleteListener listener;

	private WebDialog(OnCompleteListener listener) {
		this.listener = listener;
	}

	public void show() {
		if (listener != null) {
			listener.onComplete(new Bundle(), new FacebookException("The Facebook service is not available."));
		}
	}
}
