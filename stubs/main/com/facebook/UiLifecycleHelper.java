// Stand-in for the Facebook SDK 3 UiLifecycleHelper, which keeps the session and pending share
// dialog calls in step with an activity. There is no Facebook app to return a result, so a
// tracked call never completes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
			FacebookDialog.PendingCall call = pendingCall;
			pendingCall = null;
			if (callback != null) {
				// Always a cancel here; the SDK reports what the Facebook app answered.
				callback.onError(call, new FacebookOperationCanceledException("No Facebook app answered."), null);
			}
		}
	}
}
