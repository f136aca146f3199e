// Stand-in for the Facebook SDK 3 native share dialog, which needs the Facebook app: no Facebook
// app is present, so canPresentShareDialog is false and callers fall back to the web feed dialog.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	/**
	 * Shows nothing in this stub; the SDK opens the Facebook app's share dialog.
	 */
	public PendingCall present() {
		return new PendingCall(64207);
	}
}
