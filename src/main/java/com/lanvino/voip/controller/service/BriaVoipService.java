/*
 * Runs the app's long-lived Android service, which builds the core Controller and its
 * UIController, keeps itself in the foreground with an account notification, and routes incoming
 * start intents to those controllers. onCreate wires everything together only when Utils reports a
 * valid installation; otherwise the service runs with null controllers, and the later methods
 * check for that. onStartCommand first promotes the service to the foreground once per process,
 * then dispatches on the intent action. onDestroy tears the controllers down and ends the whole
 * process with System.exit, which also resets the static state.
 */
package com.lanvino.voip.controller.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.observer.ContactObserver;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.facebook.android.R;

public class BriaVoipService extends BriaService<IUIController> implements IControllerObserver

{

	/**
	 * Set only at the end of a successful onCreate and cleared in onDestroy, so Instance() returns
	 * null before creation, after teardown, or if creation threw.
	 */
	private static BriaVoipService smInstance = null;

	/**
	 * Static guard so startForeground runs once per process rather than on every start command;
	 * onDestroy resets it before the process exits.
	 */
	private static boolean mbStartForeGround = false;

	private static int ID;

	private Controller mController;

	private UIController mUiController;
	
	private Context mContext;
	
	private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
	
	private IBluetoothCtrlActions mBluetoothCtrl;

	/**
	 * Starts true and is overwritten in onCreate; when false, no controllers are created and
	 * mController and mUiController stay null.
	 */
	private boolean mIsValidInstallation = true;

	public static BriaVoipService Instance() {
		return smInstance;
	}

	public BriaVoipService()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		Log.d( "BriaVoipService", "onCreate(), this=" + this );
		super.onCreate();

		try {
			// Threading and UtilsController are initialised first, before any controller exists,
			// because the Controller constructor and later delayed calls may depend on them.
			Threading.Initialize(this);
			UtilsController.init(this,true);
			
			LocalString.setContext(this);
			
			mIsValidInstallation = Utils.isValidInstallation();
			if(mIsValidInstallation)
			{
				
				Log.i( "BriaVoipService", "creating Controller" );
				mController = new Controller(this);
				Log.i( "BriaVoipService", "Controller created" );
				// The Controller is registered with CallManager and observed by this service
				// before any sub-controllers are pulled from it.
				CallManager.setController(mController);
				mController.getObservable().attachObserver(this);
				
				mContext = this;
				mBluetoothCtrl = mController.getBluetoothCtrl().getEvents();
				mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(mController, mUiController);
				mBluetoothBroadcastReceiver.init(mContext);
				mBluetoothCtrl.init(mContext);
				
				Log.i("BriaVoipService", "creating UiController");
				mUiController = new UIController(mController);
				Log.i("BriaVoipService", "UiController created");
				mUiController.attachRToCobserver(mController.getLifeTimeObservable().getObservable());

				// The observer watches the contacts URI including descendant URIs (true) and
				// reports changes through mUiController.
				getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContactObserver(mUiController));

				Log.i("BriaVoipService", "Make sure Bria is in priv call list");
				PackageManager pm = mContext.getPackageManager();
				final ComponentName testComponent = new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias");
				// Resets the alias component to its manifest default state, with DONT_KILL_APP so
				// the change does not stop the running process.
				pm.setComponentEnabledSetting(testComponent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
			}
			else
				Log.e("BriaVoipService", "Fatal error, not creating controllers");
		}	
		catch (Throwable t) 
		{
			// RuntimeExceptions and Errors are logged and rethrown unchanged; any other Throwable
			// is wrapped in a RuntimeException, so a failure always aborts onCreate before
			// smInstance is set.
			if(t instanceof RuntimeException)
			{
				Log.e("BriaVoipService", "Unable to create Controller/UiController #1" , t);
				throw (RuntimeException) t;
			}
			else if (t instanceof Error)
			{
				Log.e("BriaVoipService", "Unable to create Controller/UiController #2" , t);
				throw (Error) t;
			}
			else
				throw new RuntimeException(t);
		}

		
		smInstance  = this;
		Log.i("BriaVoipService", "Service created" );
	}

	@Override
	public void onDestroy()
	{
		Log.d( "BriaVoipService", "onDestroy()" );
			
		// Bluetooth is released first, while the controllers still exist.
		if(mBluetoothCtrl != null)
		{
			Log.d("BriaVoipService", "releaseBluetooth 7" );
			mBluetoothCtrl.releaseBluetooth(true);
		}

		// mUiController is non-null only on the valid-installation path, which is also the only
		// path that registered the Bluetooth receiver, so unregistering is guarded by the same
		// check.
		if(mUiController != null)
		{
			mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
	
			mUiController.close();
			mUiController.shutdown();
		}
		smInstance = null;
				
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Removes every notification this app posted, including the ongoing account notification.
		notificationManager.cancelAll();
		
		try
		{
			// Any Throwable from stopping the controller is logged rather than rethrown, so
			// teardown always continues to stopForeground and the process exit.
			mController.stop();
		} 
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e("BriaVoipService", "Unable to stop controller " + e.getMessage());
		}		
		mController = null;
		Log.d("BriaVoipService", "Service destroyed" );

		stopForeground(true);
		mbStartForeGround = false;
		super.onDestroy();
		
		// Terminates the whole process after the service is destroyed; nothing after this point
		// runs.
		System.exit(0);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		String intSrc = null;
		// The intent can be null when the system restarts this START_STICKY service, so every
		// later use of it is null-checked.
		if(intent != null)
			intSrc = intent.getStringExtra("EXTRA_INTENT_SOURCE");
		Log.d("BriaVoipService", "onStartCommand(), this=" + this);
        Log.d("BriaVoipService", "intent=" + intent + " flags=" + flags + " intentSource=" + intSrc);
        
		Notification notification;
		if (smInstance != null)
		{
			if(mController == null)
				Log.e("BriaVoipService", "Service was created, but Controller is null");
		}
		else
			Log.e("BriaVoipService", "Service start called without being created");

		// Runs only once per process and only with working controllers; an existing account
		// notification is reused, and otherwise a default logged-out notification is built and
		// stored back for later reuse.
		if (mbStartForeGround == false && mController != null && mUiController != null)
		{
			notification = mUiController.getStatusBarUICBase().getUICtrlEvents().getAccountNotification();
			if (notification == null)
			{
				int icon = R.drawable.ic_stat_notify_notregistered;
				CharSequence tickerText = null;
				long when = System.currentTimeMillis();

				Intent notificationIntent = new Intent(mController.getContext(), MainActivity.class);
				notificationIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#1 intSrcThis=" + this); 
				notificationIntent.setAction("com.lanvino.voip.action.PHONE_TAB");
				PendingIntent contentIntent = PendingIntent.getActivity(mController.getContext(), 0, notificationIntent, 0);

				String contentTitle = LocalString.getExtStr(R.string.tTitleLogout);
				String contentText = null;
				notification = new Notification.Builder(mController.getContext()).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
						.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

				// Marks the notification as ongoing and not clearable, so the user cannot dismiss
				// it while the service is in the foreground.
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				
				mUiController.getStatusBarUICBase().getUICtrlEvents().setAccountNotification(notification);
			}

			startForeground(R.id.notificaitonId, notification);
			ID = R.drawable.ic_stat_notify_notregistered;
			mbStartForeGround = true;
		}

		// Built from the running package name, so the action follows whatever package the app is
		// installed under.
		String intentActionCall = getPackageName() + ".action.CALL"; 		//do brandable one
		
		// Actions are ignored entirely when the controller was not created.
		if (intent != null && intent.getAction() != null && mController != null)
		{			
			if(intent.getAction().equals("com.lanvino.voip.action.CALL_INTERCEPT"))
			{
				Log.d("BriaVoipService", "call intercepted");
				Bundle b = intent.getExtras();
				if(b!=null)
				{
					Intent phoneIntent = new Intent (Utils.getContext(), SplashScreenActivity.class);
					phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					phoneIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					phoneIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#2 intSrcThis=" + this); 

					phoneIntent.putExtra("ExtrasBroadcastKey", true);
					startActivity(phoneIntent);

					// Dial a couple of seconds later, leaving the main thread free for the UI to initialize.
					final String number = (String) b.get("number");
					if(number!=null)
					{
						// Runs on the main thread 2000 ms after the splash screen is started; with
						// a null number nothing is dialled, but the splash screen still opens.
						Threading.executeOnMainThreadDelayed(new Runnable() {
							@Override public void run() {
								mController.callIntercepted(number);
							}
						}, 2000);
					}
				}	
			}			
			else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))
			{
				// On device shutdown all accounts are unregistered.
				IAccountsCtrlActions accountCntr = mController.getAccountsCtrl().getEvents();
				accountCntr.unregisterAllAccounts();
			}
			else if(intent.getAction().equals("com.lanvino.common.controller.inappbilling.CONFIRM_NOTIFICATION") || intent.getAction().equals("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION")||intent.getAction().equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")||intent.getAction().equals("com.android.vending.billing.RESPONSE_CODE"))
			{
				IBillingImpl billingImpl = ((BillingCtrl) mController.getBillingCtrl()).getBillingImpl();
				// Only the Google billing implementation handles these four actions; with any
				// other implementation the intent is dropped.
				if(billingImpl instanceof GoogleBillingImpl)
				{
					GoogleBillingImpl googleImpl = (GoogleBillingImpl)billingImpl;
					googleImpl.handleBillingReceiverCommand(intent,startId);		
				}
				
			}
			else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION"))
			{
				// Both extras default to -1 when missing, and those values are passed on unchanged
				// to handleVolumeChange.
				int stream_type = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
				final int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
				mController.handleVolumeChange(stream_type, value);
			}
			else if (intent.getAction().equals("android.media.RINGER_MODE_CHANGED"))
			{
				Log.d("BriaVoipService", "ringer mode changed");
			}
			else if (intent.getAction().equals(intentActionCall))
			{
				// Forwards the call intent to MainActivity with the original data URI and extras
				// copied, starting it in a new task or bringing the existing one to the front.
				Intent newIntent = new Intent(mController.getContext(), MainActivity.class);
				newIntent.putExtra("ExtrasBroadcastKey", true);
				
				newIntent.setAction(intentActionCall);
				newIntent.setData(intent.getData());
				Bundle extras = intent.getExtras();
				if(extras != null)
					newIntent.putExtras(extras);
				
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				newIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#3 intSrcThis=" + this); 

				startActivity(newIntent);			
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, which is why
		// onStartCommand tolerates a null intent.
		return START_STICKY;
	}

	public IController GetController()
	{
		return mController;
	}
	
	@Override
	public IUIController GetUIController()
	{
		return mUiController;
	}


	@Override
	public void onRCShuttingDown( IRealCtrlBase< ? extends IRealCtrlObserver, ? > controller ) 
	{
	}

	public boolean isValidInstallation()
	{
		return mIsValidInstallation;
	}

	public void killService() {
		Log.i("BriaVoipService", "Exiting");
		// Asks the system to stop the service; once it is destroyed, onDestroy releases resources
		// and exits the process.
		stopSelf();
	}
}
