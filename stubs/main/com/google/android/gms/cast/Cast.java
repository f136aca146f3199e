// Plain stand-in for Google Play services' Cast API (part of the cast stand-in, a device that is
// not rebuilt): a launched receiver application starts at once and takes every message; nothing
// is sent anywhere.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Each CastApi call returns a result that already holds status code 0. The Listener kept in
 * CastOptions is never called here.
 */
public final class Cast {
	public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

	public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

	public static final CastApi CastApi = new CastApi();

	private Cast() {
	}

	public static abstract class Listener {
		public void onApplicationStatusChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult extends Result {
		ApplicationMetadata getApplicationMetadata();

		String getApplicationStatus();

		String getSessionId();

		boolean getWasLaunched();
	}

	public static final class CastOptions {
		final CastDevice mCastDevice;
		final Listener mListener;

		private CastOptions(CastDevice castDevice, Listener listener) {
			mCastDevice = castDevice;
			mListener = listener;
		}

		public static Builder builder(CastDevice castDevice, Listener listener) {
			return new Builder(castDevice, listener);
		}

		public static final class Builder {
			private final CastDevice mCastDevice;
			private final Listener mListener;

			private Builder(CastDevice castDevice, Listener listener) {
				mCastDevice = castDevice;
				mListener = listener;
			}

			public CastOptions build() {
				return new CastOptions(mCastDevice, mListener);
			}
		}
	}

	public static final class CastApi {
		private CastApi() {
		}

		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, final String applicationId, boolean relaunchIfRunning) {
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				public Status getStatus() { return new Status(0); }
				public ApplicationMetadata getApplicationMetadata() { return new ApplicationMetadata(applicationId); }
				public String getApplicationStatus() { return ""; }
				// The session id is the application id here; the real service gives a session id
				// of its own.
				public String getSessionId() { return applicationId; }
				public boolean getWasLaunched() { return true; }
			});
		}

		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			return new PendingResult<Status>(new Status(0));
		}

		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
			return new PendingResult<Status>(new Status(0));
		}

		/**
		 * Ignores the callbacks, so no message is ever received.
		 */
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
		}

		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
		}
	}
}
