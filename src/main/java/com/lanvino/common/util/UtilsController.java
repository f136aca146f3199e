/*
 * Initializes Utils on every call but sets the log file name and destinations only on the first,
 * when Utils was not yet initialized; being synchronized, two callers cannot both be first.
 */
package com.lanvino.common.util;

import android.content.Context;

public class UtilsController {
	
	public static synchronized void init(Context appContext, boolean callFromService) {
		boolean first = !Utils.isInitialized();
		Utils.init(appContext, callFromService);
		if(first) {
			String logFileName = Utils.getProjectName() + ".log";
			Log.setFileName(logFileName);
			Log.setDestination(1);
			Log.addDestination(2);
		}
		Log.d("UtilsController", "init() called, appContext = "+appContext);
	}
	
}
