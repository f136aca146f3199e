package net.hockeyapp.android;

import android.app.Activity;

/**
 * Stand-in for HockeyApp's UpdateManager (an update-distribution service, not rebuilt):
 * register checks for no update.
 */
public class UpdateManager {

	public static void register(Activity activity, String appIdentifier) {
	}
}
