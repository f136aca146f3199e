/*
 * Relays selected broadcasts to BriaVoipService by re-targeting the received intent and starting
 * the service with it. Volume, ringer mode and shutdown broadcasts are relayed only if the service
 * already runs in this process, which is checked against the ActivityManager's running service
 * list. The package-specific CALL action is relayed unconditionally, so it can start the service.
 */
package com.lanvino.voip.controller.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;

import java.util.List;

public class SystemIntentsReceiver extends BroadcastReceiver {
	
	/**
	 * A match needs both this process's pid and the class name, so an instance in another process
	 * does not count. Any exception is logged and reported as not running.
	 */
	private boolean isBriaServiceRunning(Context context, String className)
	{
		boolean isRunning = false;
		try {
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			int pid = android.os.Process.myPid();
			// Integer.MAX_VALUE as the limit asks for the whole running service list.
			List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
			
			for (ActivityManager.RunningServiceInfo serviceInfo : services) 
			{
				if(pid == serviceInfo.pid && className.equals(serviceInfo.service.getClassName()))
				{
					isRunning = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.e("SystemIntentsReceiver", "Exception", e);
			isRunning = false;
		}
		return isRunning;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		// A package named p listens for p.action.CALL, so each package has its own call action.
		String intentActionCall = context.getPackageName()+".action.CALL"; // do brandable one
		if(action.equals("android.media.VOLUME_CHANGED_ACTION") || action.equals("android.media.RINGER_MODE_CHANGED")|| action.equals(Intent.ACTION_SHUTDOWN)){
			Log.d("SystemIntentsReceiver", "onReceive() matched action: " + action);
			String className = BriaVoipService.class.getName();
			if(isBriaServiceRunning(context,className))
			{
				Log.d("SystemIntentsReceiver", "onReceive() calling startService, package: "+context.getPackageName()+", class: "+className);
				// The received intent keeps its action and extras, gains a source tag naming this
				// receiver, and goes to the service.
				intent.setClass(context, BriaVoipService.class);
				intent.putExtra("EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#1 intSrcThis=" + this); 
				context.startService(intent);
			}
		}
		else if (action.equals(intentActionCall))
		{			
			Log.d("SystemIntentsReceiver", "onReceive() matched action: " + action);
			String className = BriaVoipService.class.getName();
			Log.d("SystemIntentsReceiver", "onReceive() calling startService, package: "+context.getPackageName()+", class: "+className);
			intent.setClass(context, BriaVoipService.class);
			intent.putExtra("EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#2 intSrcThis=" + this); 
			context.startService(intent);
		}	
	}	
}
