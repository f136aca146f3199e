package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for HockeyApp's CrashManager (a crash-report service, not rebuilt): register
 * neither looks for stored crash reports nor sends any.
 */
public class CrashManager {

	public static void register(Context context, String appIdentifier) {
	}
}
