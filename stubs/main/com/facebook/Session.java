// Stand-in for the Facebook SDK 3 Session (Facebook sign-in, a sign-in service that is not
// rebuilt): opening a session never signs in; the callback is told CLOSED_LOGIN_FAILED. Only a
// test may let the next open succeed, with setSignInForTest.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.List;

/**
 * Holds one process-wide active session and a sign-in flag for tests; openForRead sets the state
 * and token from that flag and then calls the request's callback at once, on the caller's thread.
 */
public class Session {

	private static Session activeSession;
	private static boolean signInForTest;

	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	/** Lets the next openForRead succeed; for tests only. */
	public static void setSignInForTest(boolean signIn) {
		signInForTest = signIn;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void openForRead(OpenRequest openRequest) {
		Exception exception = null;
		if (signInForTest) {
			state = SessionState.OPENED;
			accessToken = "test-token";
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			exception = new FacebookException("Facebook sign-in is not available.");
		}
		if (openRequest != null && openRequest.callback != null) {
			openRequest.callback.call(this, state, exception);
		}
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Always the epoch here, where the SDK gives the expiry date of the access token.
	 */
	public Date getExpirationDate() {
		return new Date(0);
	}

	public void close() {
		if (state.isOpened()) {
			state = SessionState.CLOSED;
		}
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		close();
	}
}
