/*
 * Tracks whether a Bluetooth headset is connected and whether SCO audio is connected or requested,
 * and starts or stops the SCO audio link through AudioManager for VoIP calls. acquireBluetooth
 * marks SCO as requested and posts the start to the main thread. releaseBluetooth clears the
 * request and stops SCO, and a background thread repeats the stop while SCO stays connected and
 * unrequested. setBTScoAudioConnected and setBluetoothDeviceConnected are called with link state
 * changes, and the first can finish a release that was asked for while SCO was still connecting.
 * Both acquire and release back off during a native call, and turning the UseBluetooth setting off
 * releases SCO and resets call audio routing.
 */
package com.lanvino.common.controller.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own events interface, so getEvents hands callers this same instance.
 */
public class BluetoothController extends RCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions>
		implements IBluetoothCtrlActions, ISettingsObserver
{
	private static final String	TAG		= "BluetoothController";
	
	/**
	 * Set by the one-time headset profile query in the constructor and by
	 * setBluetoothDeviceConnected; read by isBluetoothEnabledAndConnected.
	 */
	private boolean		mIsBTDeviceConnected	= false;
	/**
	 * Reported SCO link state; the release retry loop keeps running only while this is true.
	 */
	private boolean		mIsScoAudioConnected	= false;
	private IController	mController;
	/**
	 * True from acquireBluetooth until the next releaseBluetooth, or until a native call wins on
	 * the main thread; while true, a connecting SCO link gets audio routed to it instead of being
	 * stopped.
	 */
	private boolean		mSCORequested			= false;
	private SoundManager		mSoundManager;
	/**
	 * Static, so all instances share it; shutDown clears it and getAudioManager fetches it again
	 * from the system service when next needed.
	 */
	private static AudioManager mAudioManager = null;			

	/**
	 * Only the latest retry thread is kept; a new release, an acquire or an SCO disconnect
	 * interrupts it, which makes its sleep throw and the loop return.
	 */
	private Thread mReleaseBTThread = null;

	/**
	 * Set when release is asked while SCO is not yet connected, so the connect event that follows
	 * stops SCO instead of keeping it.
	 */
	private boolean		mReleasePending			= false;

	/**
	 * Null when the device has no Bluetooth adapter, in which case no initial state query is made.
	 */
	private BluetoothAdapter	mAdapter;
	
	/**
	 * Registers for settings changes in the media settings group and, with an adapter present on
	 * API levels above 10, queries the headset profile once to seed mIsBTDeviceConnected.
	 */
	@SuppressLint("NewApi")
	public BluetoothController(IController aController)
	{
		mController = aController;
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		mController.getSettingsCtrl().getEvents().
			attachObserver(	this, new ESettingGroup[] {ESettingGroup.MediaSettings} );
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mAdapter!=null)
		{
				if(Utils.getApiLevel()>10)
				{
				Log.d(TAG, "Obtain initial BT state");
				// Runs asynchronously after getProfileProxy; any connected headset sets the flag
				// to true, an empty list leaves it false, and the proxy is closed afterwards
				// because it is needed only for this one query.
				BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
				    public void onServiceConnected(int profile, BluetoothProfile proxy) {
				    	Log.d(TAG, "Obtain initial BT state 1");
				    	if (proxy == null) return;
				    	
				    	List<BluetoothDevice> d = proxy.getConnectedDevices();
				    	
				        Log.d(TAG, "C'ed devices - " + d.size());
				        
				        if(d.size()>0)
				        {
				        	Iterator<BluetoothDevice> it = d.iterator();
				        	while (it.hasNext())
				        	{
				        		BluetoothDevice dev = it.next();
				            	Log.d(TAG,  "headset address = " + dev );
				            	Log.d(TAG,  "headset state = " + dev.getBondState());
				            	Log.d(TAG,  "headset state = " + dev.getName());
				            	Log.d(TAG,  "headset connect state = " + proxy.getConnectionState(dev));
				        	}

				        	mIsBTDeviceConnected = true;
				        }
				        
				        BluetoothAdapter mBtAdapter = mAdapter;
				        
				        mBtAdapter.closeProfileProxy(profile, proxy);
				    }
				    
				    public void onServiceDisconnected(int profile) {
				    	Log.d(TAG,  "Obtain initial BT state 2");
				    }
				};

				mAdapter.getProfileProxy(Utils.getContext(), mProfileListener, BluetoothProfile.HEADSET);
		 }
			
			
		}
		
	}

	@Override
	public void shutDown() throws Throwable
	{
		mAudioManager = null;
	}

	@Override
	public IBluetoothCtrlActions getEvents()
	{
		return this;
	}
	
	@Override
	public void init(Context context)
	{
		mSoundManager = SipStackManager.getInstance().getSoundMgr();
		mAudioManager = mSoundManager.getAudioManager();
	}
	
	/**
	 * Stops SCO at once, then hands the repeated stop to a new thread, interrupting any earlier
	 * one first so only the newest keeps retrying.
	 */
	private void releaseBTUntilDone()
	{
		getAudioManager().setBluetoothScoOn(false);
		getAudioManager().stopBluetoothSco();
		
		

		// Keeps stopping SCO until it is disconnected or requested again
		Runnable mOnExchangeAudioRouteDone = new Runnable()
		{
			public void run()
			{
				while (mIsScoAudioConnected && !mSCORequested)
				{
					try
					{
						Thread.sleep(1000);
					} catch (Exception e)
					{
						// An interrupt from acquire, an SCO disconnect or a newer release lands
						// here and ends the thread.
						return;
					}
					
					Log.d(TAG, "Retry stopBluetoothSco");
					getAudioManager().setBluetoothScoOn(false);
					getAudioManager().stopBluetoothSco();
				}
				Log.d(TAG, "Done - " + mIsScoAudioConnected + " " + mSCORequested);
			}
		};
		
		if(mReleaseBTThread!=null)
		{
			try {
				mReleaseBTThread.interrupt();
			} catch (Exception e) {
			}
			
		}

		mReleaseBTThread = new Thread(mOnExchangeAudioRouteDone);
		mReleaseBTThread.start();		
		
	}

	/**
	 * The timeOut argument is only logged. Nothing is released during a native call, and nothing
	 * happens if SCO was never requested.
	 */
	public void releaseBluetooth(boolean timeOut)
	{
		boolean isCall = mController.getPhoneCtrl().getEvents().isNativeCallInProgress();
		
		Log.d(TAG, "Release BT: " + timeOut + " " + getAudioManager().isBluetoothScoOn() + " " + mSCORequested 
				+ " " + mIsScoAudioConnected + " " + isCall);
			
		if ( isCall) 
		{	// SCO was held by a FW call, there is nothing to be done here, except releasing it when call ends
			Log.d(TAG, "Native call in progress");
			return;
		}

		if( mSCORequested )
		{
			mSCORequested = false;	// try to release a connecting SCO. It will be released when it connects.
			// Example: releasing while mIsScoAudioConnected is false sets mReleasePending to true,
			// so the later setBTScoAudioConnected(true) sees no request and starts the retry
			// thread.
			mReleasePending = !mIsScoAudioConnected;

			releaseBTUntilDone();
			Log.d(TAG, "Exit release");
		}
		else
			Log.d(TAG, "Didn't request");
	}

	/**
	 * Refuses while a native call is in progress or ringing; otherwise marks SCO requested,
	 * cancels any pending release and its retry thread, and posts the actual start to the main
	 * thread.
	 */
	public void acquireBluetooth(boolean timeOut)
	{
		Log.d(TAG, "Acquire BT: " + timeOut + " " + getAudioManager().isBluetoothScoOn() + " " + mSCORequested + " " + mIsScoAudioConnected);
		
		if ( mController.getPhoneCtrl().getEvents().isNativeCallInProgress()  || mController.getPhoneCtrl().getEvents().isNativeCallRinging()) 
		{	// SCO was held by a FW call, there is nothing to be done here, except releasing it when call ends
			Log.d(TAG, "Native call first");
			return;
		}
			
		
		mSCORequested = true;
		mReleasePending = false;
		
		if(mReleaseBTThread!=null)
		{
			try {
				mReleaseBTThread.interrupt();
			} catch (Exception e) 
			{
			}
			
		}
		
		
	    
		Threading.executeOnMainThread(new Runnable() 
		{
			public void run() 
			{
				//handling for SCO request from the VOIP app
				if(mSCORequested )
				{
					// The request flag and native call state are checked again on the main thread
					// because a release or a native call can arrive between posting and running;
					// losing to a native call clears the request.
					if(mController.getPhoneCtrl().getEvents().isNativeCallInProgress()
							|| mController.getPhoneCtrl().getEvents().isNativeCallRinging())
					{
						Log.d(TAG, "Native call first 1");
						mSCORequested = false;
						
						return;	// we lost for the native dialer
					}
					else
					{
					    getAudioManager().startBluetoothSco();
					    getAudioManager().setBluetoothScoOn(true);			
					}
				}
			}
		} );
		
		Log.d(TAG, "Exit acquire");
	}


	public boolean isBTScoAudioRequested()
	{
		return mSCORequested;
	}

	/**
	 * Fetches the system audio service lazily when init has not run or shutDown cleared the shared
	 * field.
	 */
	private AudioManager getAudioManager()
	{
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * Requires both a connected headset and the UseBluetooth setting to be on.
	 */
	public boolean isBluetoothEnabledAndConnected()
	{
		boolean useBluetooth = mController.getSettingsCtrl().getEvents().getBool( ESetting.UseBluetooth );
		
		Log.d(TAG,  "Check: - " + mIsBTDeviceConnected + " " + useBluetooth);
		
		return mIsBTDeviceConnected && useBluetooth;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aController)
	{
	}

	/**
	 * Acts only when UseBluetooth is among the changed settings and is now off; mSoundManager is
	 * set by init, so this path expects init to have run.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> aSettings)
	{
		if (aSettings.contains(ESetting.UseBluetooth))
		{
			if (!mController.getSettingsCtrl().getEvents().getBool(
				 ESetting.UseBluetooth))
			{
				Log.i(TAG, "releaseBluetooth 1");
				
				releaseBluetooth(false);
				mSoundManager.unsetAudioForCallWithBluetooth();
				mController.getPhoneCtrl().getEvents().resetPhoneAudioOutput();
			}
		}
	}
	
	private void fireOnBluetoothStateChanged(final boolean a_newState) 
	{
		
		notifyObserver(new INotificationAction<IBluetoothCtrlObserver>()
		{
			public void execute(IBluetoothCtrlObserver aObserver)
			{
				aObserver.onBluetoothStateChanged(a_newState);
			}
		});
	}
	
	
	/**
	 * Stores the new state at once but notifies observers on the main thread, and only when the
	 * state changed; the runnable reads the field when it runs, so it reports the latest value.
	 */
	public void setBluetoothDeviceConnected(boolean a_newState) 
	{
		boolean wasConnected = mIsBTDeviceConnected;
		mIsBTDeviceConnected = a_newState;
		
		
		if (wasConnected != a_newState)
		{
			Threading.executeOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					fireOnBluetoothStateChanged(mIsBTDeviceConnected);
				}
			});
		}
	}

	@Override
	public void setBTScoAudioConnected(boolean a_newState)
	{
		mIsScoAudioConnected = a_newState;
		
		// A disconnect interrupts the retry thread, because the link it was stopping is gone.
		if(!a_newState && mReleaseBTThread!=null)
		{
			try{
				mReleaseBTThread.interrupt();
			} catch (Exception e) {
			}
						
				
		}
		
		// SCO that connects while requested gets audio routed to it. A connect after
		// releaseBluetooth, outside a native call, starts the retry thread to stop it.
		if(a_newState && mSCORequested)
			getAudioManager().setBluetoothScoOn(true);
		else if(a_newState && mReleasePending)
		{
			mReleasePending = false;
			if(!mController.getPhoneCtrl().getEvents().isNativeCallInProgress())
				releaseBTUntilDone();
		}
	}

	@Override
	public boolean getBTScoAudioConnected()
	{
		return mIsScoAudioConnected;
	}

}
