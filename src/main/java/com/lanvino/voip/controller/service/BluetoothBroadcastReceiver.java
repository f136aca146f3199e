/*
 * Turns Bluetooth ACL, wired-headset and SCO audio broadcasts into state updates on the phone and
 * Bluetooth controllers. Broadcasts are handled only while BriaVoipService runs in this process;
 * otherwise the receiver unregisters itself. An ACL disconnect on API 11 or later is not reported
 * at once: a background thread waits 3 s, asks a profile proxy for connected devices, and declares
 * a disconnect itself if no proxy callback arrives within one more second. That thread, the proxy
 * listener and the broadcast handler share mDelayedCheckBTStateThread and
 * mmBTProfileListenerProcessed.
 */
package com.lanvino.voip.controller.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.UIController;

import java.util.Iterator;
import java.util.List;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

	private Controller mCtrl;
	private IPhoneCtrlEvents mPhoneCtrl;
	private IBluetoothCtrlActions mBluetoothCtrl;
	private Context mContext;
	private IntentFilter mFilter;
	/**
	 * Null on devices without Bluetooth, so each use is guarded.
	 */
	BluetoothAdapter mBTAdaptor = BluetoothAdapter.getDefaultAdapter();
	/**
	 * At most one pending delayed disconnect check; every path that cancels it interrupts the
	 * thread and clears this reference.
	 */
	Thread mDelayedCheckBTStateThread = null;
	/**
	 * Cleared when a delayed check starts and set by either proxy callback; the check thread reads
	 * it after its final 1 s wait.
	 */
	boolean mmBTProfileListenerProcessed = false;



	/**
	 * mContext stays null until init, so the self-unregister path in onReceive does nothing before
	 * init is called.
	 */
	public BluetoothBroadcastReceiver(Controller ctrl, UIController uiCtrl) {
		mCtrl = ctrl;
		mPhoneCtrl = mCtrl.getPhoneCtrl().getEvents();
		mBluetoothCtrl = mCtrl.getBluetoothCtrl().getEvents();
	}

	/**
	 * Matches both the service class name and this process's pid, so the same service in another
	 * process does not count; any exception is logged and reported as not running.
	 */
	private boolean isBriaServiceRunning(Context context, String strServiceName) {
		boolean bIsRunning = false;

		try {
			int iPid = android.os.Process.myPid();

			// go through list of running service to find current
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			Iterator<ActivityManager.RunningServiceInfo> iter = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();
			while (iter.hasNext()) {
				ActivityManager.RunningServiceInfo runningServiceInfo = iter.next();
				if (iPid == runningServiceInfo.pid && strServiceName.equals(runningServiceInfo.service.getClassName())) {
					bIsRunning = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.e("BluetoothBroadcastReceiver", "Exception", e);
			bIsRunning = false;
		}

		return bIsRunning;

	}

	@SuppressLint("InlinedApi")
	public void init(Context context) {
		mContext = context;
		mFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    mFilter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
    mFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		context.registerReceiver(this, mFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String strBriaProcServiceName = BriaVoipService.class.getName();
		if (isBriaServiceRunning(context, strBriaProcServiceName)) {
			handleReceivedIntents(context, intent);
		} else {
			try {
				if (null != mContext) {
					// Unregistering a receiver that is not registered throws, and the empty catch
					// absorbs that.
					mContext.unregisterReceiver(this);
				}
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * The result is asynchronous: the connection state is set from the listener callbacks, not on
	 * return.
	 */
	private void queryBTConnectivity() {

		// BluetoothProfile proxies exist only from API 11, so older levels simply report
		// disconnected.
		if (Utils.getApiLevel() > 10) {
			Log.d("BluetoothBroadcastReceiver", "Double check BT connectivity");

			BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					Log.d("BluetoothBroadcastReceiver", "Double check BT connectivity 1");
					// Marking the callback as handled tells the check thread not to declare a
					// disconnect on its own.
					mmBTProfileListenerProcessed = true;
					
					if (mDelayedCheckBTStateThread != null) {
						try {
							mDelayedCheckBTStateThread.interrupt();							
						} catch (Exception e) {
						} 
						mDelayedCheckBTStateThread = null;
					} 						
					if (proxy != null) {

						List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
						Log.d("BluetoothBroadcastReceiver", "Ced devices - "+mDevices.size());

						// A single connected device on the profile is enough to report connected;
						// zero devices reports disconnected.
						if (mDevices.size() > 0) {
							for (BluetoothDevice device : mDevices) {
								Log.d("BluetoothBroadcastReceiver", "headset address = " + device);
								Log.d("BluetoothBroadcastReceiver", "headset state = " + device.getBondState());
								Log.d("BluetoothBroadcastReceiver", "headset state = " + device.getName());
								Log.d("BluetoothBroadcastReceiver", "headset connect state = " + proxy.getConnectionState(device));
							}
							Log.d("BluetoothBroadcastReceiver", "There is still connected device");
							mBluetoothCtrl.setBluetoothDeviceConnected(true);
						} else {
							Log.d("BluetoothBroadcastReceiver", "No more connected device");
							mBluetoothCtrl.setBluetoothDeviceConnected(false);
						}

						if (mBTAdaptor != null) {
							// The proxy is released once its device list has been read.
							mBTAdaptor.closeProfileProxy(profile, proxy);
						}
					} else {					
						mBluetoothCtrl.setBluetoothDeviceConnected(false);
					}
				}

				public void onServiceDisconnected(int profile) {
					Log.d("BluetoothBroadcastReceiver", "Double check BT connectivity 2");
					mmBTProfileListenerProcessed = true;
					if (mDelayedCheckBTStateThread != null) {
						try {
							mDelayedCheckBTStateThread.interrupt();							
						} catch (Exception e) {
						} 
						mDelayedCheckBTStateThread = null;
					} 
					mBluetoothCtrl.setBluetoothDeviceConnected(false);
				}
			};

			if (mBTAdaptor != null) {
				try {
					// If this throws or the adapter is null, no callback runs, and the check
					// thread's 1 s fallback reports disconnected.
					mBTAdaptor.getProfileProxy(Utils.getContext(), mProfileListener, 1);
				} catch (Exception e) {
					Log.d("BluetoothBroadcastReceiver", "getProfileProxy exception: " + e);
				}
			}
		} else {
			mBluetoothCtrl.setBluetoothDeviceConnected(false);
		}
	}

	/**
	 * Timeline after a disconnect at t=0: the query runs at t=3 s and, without a callback, a
	 * disconnect is declared at t=4 s. An interrupt during either sleep ends the thread with no
	 * state change; for example, a reconnect at t=2 s cancels it, and only connected is reported.
	 */
	private void startTimerToDeclareBTDisconnect() {
		Runnable r = new Runnable() {			
			public void run() {
					try {
						Thread.sleep(3000) ;
					} catch (Exception e) {
						Log.d("BluetoothBroadcastReceiver",  "Interrupted 1");
						return;
					}

					queryBTConnectivity();					
					Log.d("BluetoothBroadcastReceiver", "Wait for 1 sec");
					try {
						Thread.sleep(1000) ;
					} catch (Exception e) {
						Log.d("BluetoothBroadcastReceiver",  "Interrupted 2");
						return;
					}					
					if (!mmBTProfileListenerProcessed) {
						Log.d("BluetoothBroadcastReceiver", "Didn't get info. Declare DC anyway");
						mBluetoothCtrl.setBluetoothDeviceConnected(false);
					}
			}
		};

		// A newer disconnect replaces any earlier pending check.
		if (mDelayedCheckBTStateThread != null) {
			try {
				mDelayedCheckBTStateThread.interrupt();				
			} catch (Exception e) {
			} 
			mDelayedCheckBTStateThread = null;
		} 
		// The flag is reset before the new thread starts, so the thread cannot read a true left
		// over from an earlier query.
		mmBTProfileListenerProcessed = false;
		mDelayedCheckBTStateThread = new Thread(r);
		mDelayedCheckBTStateThread.start();

	}

	@SuppressLint("InlinedApi")
	private void handleReceivedIntents(Context context, Intent intent) {


		final String action = intent.getAction();
		Log.i("BluetoothBroadcastReceiver", "action: " + action + " isConnected="						
        + mBluetoothCtrl.isBluetoothEnabledAndConnected());

		if (mCtrl != null) {
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Log.i("BluetoothBroadcastReceiver","ACTION_ACL_CONNECTED");
				// Cancelling the pending check keeps it from reporting disconnected after this
				// connect.
				if (mDelayedCheckBTStateThread != null) {
					try {
						mDelayedCheckBTStateThread.interrupt();						
					} catch (Exception e) {
					} 
					mDelayedCheckBTStateThread = null;
				} 
				mBluetoothCtrl.setBluetoothDeviceConnected(true);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.i("BluetoothBroadcastReceiver","ACTION_ACL_DISCONNECTED");
				if (mDelayedCheckBTStateThread != null) {
					try {
						mDelayedCheckBTStateThread.interrupt();						
					} catch (Exception e) {
					} 
					mDelayedCheckBTStateThread = null;
				} 					
				// On API 11 and later the disconnect is confirmed by the delayed check; on older
				// levels it is reported immediately.
				if (Utils.getApiLevel() > 10) {
					startTimerToDeclareBTDisconnect();
				} else {
					mBluetoothCtrl.setBluetoothDeviceConnected(false);
				}
			} else if (action.equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
				Log.i("BluetoothBroadcastReceiver","ACTION_HEADSET_PLUG");
				boolean isPlugged = false;
				// A state of 0 means unplugged and 1 means plugged. Any other value is logged and
				// reported as unplugged, and an intent without the extra reports nothing.
				if (intent.hasExtra("state")) {
					if (intent.getIntExtra("state", 0) == 0) {
						isPlugged = false;
					} else if (intent.getIntExtra("state", 0) == 1) {
						isPlugged = true;
					} else {
						Log.e("BluetoothBroadcastReceiver",
                "ACTION_HEADSET_PLUG state is: "
                  + intent.getIntExtra("state", 0)
                  + ", phone model: " + Build.MODEL);
					}					
					Log.i("BluetoothBroadcastReceiver","ACTION_HEADSET_PLUG1 - "+isPlugged);					
					mPhoneCtrl.setWiredHeadsetIsPlugged(isPlugged);					
				} 
      } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        Log.i("BluetoothBroadcastReceiver","ACTION_AUDIO_BECOMING_NOISY");
      } else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
        // The default of -1 matches neither branch, so a missing extra and any other SCO state,
        // such as connecting, are ignored.
        final int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        Log.d("BluetoothBroadcastReceiver", "ACTION_SCO_AUDIO_STATE_CHANGED");
        if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
          Log.d("BluetoothBroadcastReceiver", "SCO_AUDIO_STATE_CONNECTED");
          mBluetoothCtrl.setBTScoAudioConnected(true);
        } else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
          Log.d("BluetoothBroadcastReceiver", "SCO_AUDIO_STATE_DISCONNECTED");
          mBluetoothCtrl.setBTScoAudioConnected(false);
        }
			}			
		}		
	}	
	
}
