/*
 * Records the main thread's handler and id so code can test whether it runs on the main thread or
 * post work there. Initialize must run first; until then the handler is null and the id is zero.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;

public class Threading {
	private static String LOG_TAG = "Threading";
	
	private static Handler sMaintThreadHandler;
	 private static long sMainThreadId;
	private static Context sContext;

	public static void Initialize(Context aContext) {
		sContext = aContext;
	    sMaintThreadHandler  = new Handler(sContext.getMainLooper());
	    sMainThreadId = sMaintThreadHandler.getLooper().getThread().getId();
	}
	
	public static boolean isOnMainThread() {
		return Thread.currentThread().getId() == sMainThreadId;
	}
	
	public static void executeOnMainThread(Runnable r) {
		sMaintThreadHandler.post(r);
	}
	
	public static void executeOnMainThreadDelayed(Runnable r,int delayMillis) {
		sMaintThreadHandler.postDelayed(r, delayMillis);
	}
}
