package com.lanvino.voip.controller.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanvino.common.util.Log;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a 
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not go 
 * back to sleep in the transition. The {@code IntentService} calls 
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} when it is ready to release
 * the wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver 
{
	/**
	 * Starts BriaVoipService if it does not exist yet. That start is asynchronous, so
	 * GcmIntentService may still find no instance, and then it only logs the message.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d("GcmBroadcastReceiver", "GCM received intent: " + intent.getExtras().toString());
		
		if(BriaVoipService.Instance() == null)
		{
			Intent newIntent = new Intent(context, BriaVoipService.class);
			newIntent.putExtra("EXTRA_INTENT_SOURCE", "GcmBroadcastReceiver intSrcThis=" + this);
			context.startService(newIntent);
		}
		
		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports success back to the broadcast sender.
		setResultCode(Activity.RESULT_OK);
	}
}
