// Plain stand-in for Google Play services' GoogleApiClient (part of the cast stand-in): connecting
// succeeds at once (on the main thread) and reports onConnected; there is no Play services
// process behind it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect posts onConnected to every registered callback. The APIs and failure listeners given to
 * the Builder are dropped, so onConnectionFailed never fires.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mCallbacks);
		}
	}

	private final List<ConnectionCallbacks> mCallbacks;
	private boolean mConnected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		mCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				for (ConnectionCallbacks callbacks : mCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
