/*
 * On boot completion, starts BriaVoipService when the stored "OtherSettings_AutoStartOnBoot"
 * preference is true, after initialising the shared utilities with the context. Any other intent,
 * or a boot with the option off, is only logged as an error.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.UtilsController;

public class BriaServiceManager extends BroadcastReceiver {

	/**
	 * Static, so it keeps the value read by the most recent onReceive across instances.
	 */
	private static boolean bAutoStartOnBoot = false;
	private SharedPreferences mSharedPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		mSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (mSharedPreferences != null)
		{	
			// The preference is stored as a string, and parseBoolean returns true only for "true"
			// in any case; a missing key yields "false" and so no auto-start.
			bAutoStartOnBoot = Boolean.parseBoolean(mSharedPreferences.getString("OtherSettings_AutoStartOnBoot", "false"));
		}
		Log.d("BriaServiceManager", "onReceive() AutoStartOnBoot = " + bAutoStartOnBoot);		
		
		// if we got boot complete broadcast and AutoStartOnBoot is 'on' then we start service without waiting for user to press start button
		if (bAutoStartOnBoot && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			// The utilities are given the context before the service is started.
			UtilsController.init(context, true);
			LocalString.setContext(context);
			Intent briaService = new Intent(context, BriaVoipService.class);
			briaService.putExtra("EXTRA_INTENT_SOURCE", "BriaServiceManager intSrcThis="+ this);			
			context.startService(briaService);
		}
		else
		{
			Log.e("BriaServiceManager", "onReceive() Received unexpected intent: " + intent.toString());
		}
	}
}
