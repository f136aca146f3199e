// Plain stand-in for the support library's MediaRouter (part of the cast stand-in, a device that is
// not rebuilt): no cast device is ever discovered. A test may offer a route with selectRoute and
// take it back with unselect; the registered callbacks are told as on a device.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
	public static final int UNSELECT_REASON_UNKNOWN = 0;

	private static MediaRouter sInstance;

	private final List<Callback> mCallbacks = new ArrayList<Callback>();
	private RouteInfo mSelectedRoute;

	private MediaRouter() {
	}

	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	/**
	 * The selector and flags are ignored, so every callback hears every selection. The support
	 * library filters callbacks by selector and throws on a null argument.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	public void selectRoute(RouteInfo route) {
		mSelectedRoute = route;
		for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
			callback.onRouteSelected(this, route);
		}
	}

	public void unselect(int reason) {
		RouteInfo route = mSelectedRoute;
		mSelectedRoute = null;
		if (route != null) {
			for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
				callback.onRouteUnselected(this, route);
			}
		}
	}

	public static class RouteInfo {
		private final String mName;
		private final Bundle mExtras;

		public RouteInfo(String name, Bundle extras) {
			mName = name;
			mExtras = extras;
		}

		public String getName() {
			return mName;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		@Override
		public String toString() {
			return "RouteInfo{ name=" + mName + " }";
		}
	}

	public static abstract class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteChanged(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}
	}
}
