/*
 * Handles push messages that the wakeful receiver hands over, on the IntentService worker thread,
 * and sorts them by their GCM message type. Send errors and deleted-message notices are only
 * logged. For a data message, if the VoIP service instance exists, it takes the controller objects
 * from it and posts work to the main thread that may log in for push and enable accounts. The wake
 * lock is released at the end of every path, including an intent with no extras.
 */
package com.lanvino.voip.controller.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService 
{		
	private IController mController;
	private IPushCtrlActions mPushController;
	private ISettingsCtrlActions mSettingsController;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		final Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips all handling, yet still reaches the wake lock release at
		// the end.
		if (!extras.isEmpty()) 
		{  // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; message types that
			 * are not recognized are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
			{
				logMessage("Send error: " + extras.toString());
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
			{
				logMessage("Deleted messages on server: " + extras.toString());
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
			{
				// When the service instance is null, a data message is only logged and no accounts
				// are enabled.
				BriaVoipService briaService = BriaVoipService.Instance();
				if(briaService!=null)
				{
					mController = briaService.GetController();
					mPushController = mController.getPushCtrl().getEvents();
					mSettingsController = mController.getSettingsCtrl().getEvents();
					
					// The runnable runs later on the main looper, so onHandleIntent may return and
					// release the wake lock before it runs.
					Handler uiHandler = new Handler(Looper.getMainLooper());
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Push login is attempted only when provisioning is enabled, the user
							// is logged out and push registration is recorded.
							if(mSettingsController.getBool(ESetting.FeatureProvisioning) && mController.getProvisioningCtrl().getEvents().getLoginState() == EProvisioningLoginState.LoggedOut && mSettingsController.getBool(ESetting.PushRegistered))
							{
								mController.getProvisioningCtrl().getEvents().logInPush();
							}
							if(mSettingsController.getBool(ESetting.FeaturePush) && mSettingsController.getBool(ESetting.PushRegistered))
							{
								// A "Call" key in the payload narrows enableAccounts to "Call",
								// and any other data message passes null; both branches start the
								// push timer with 10000.
								if(extras.containsKey("Call"))
								{
									mPushController.enableAccounts("Call");
									mPushController.startPushTimer(10000);
								}
								else
								{
									mPushController.enableAccounts(null);
									mPushController.startPushTimer(10000);
								}
							}
						}
					});
				}
				
				logMessage("Contents: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void logMessage(String msg) {
		Log.i("BriaGcmIntentService", "GCM message - " + msg);
	}
}
