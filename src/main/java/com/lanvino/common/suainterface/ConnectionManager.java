/*
 * Tracks which data network, Wi-Fi or cellular, is in use by handling connectivity broadcasts, and
 * reports changes to listeners through dataConnected and dataDisconnected. mActiveConType holds
 * the network last announced to listeners. mOtherConType holds a second connected network, kept to
 * be promoted when the active one drops. start registers the receiver and resets both types. stop
 * unregisters it, drops all listeners and resets both types. Broadcasts that arrive while not
 * started are ignored. getInstance creates the singleton lazily without synchronization.
 */
package com.lanvino.common.suainterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager extends BroadcastReceiver implements IConnectionManager {
	
	private static ConnectionManager mInstance = null;
	/**
	 * Gates onReceive, so broadcasts after stop change nothing.
	 */
	private boolean started;

	INetworkCtrlObserver.EConnType		mActiveConType = INetworkCtrlObserver.EConnType.None; 
	/**
	 * A network that became active while another was already announced, or None.
	 */
	private INetworkCtrlObserver.EConnType mOtherConType = INetworkCtrlObserver.EConnType.None;

	/**
	 * Guarded by its own monitor. Notifications are delivered while holding it.
	 */
	private List<IConnectionManagerListener> listeners = new ArrayList<IConnectionManagerListener>();
	
	public static ConnectionManager getInstance()
	{
		Log.i("ConnectionManager", "getInstance");
		if (mInstance == null)
		{
			mInstance = new ConnectionManager();
		}
		return mInstance;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (started)
		{
			if (!(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))) 
			{
				Log.i("ConnectionManager","Wrong Intent " + intent);
			} else 
			{
				Log.d("ConnectionManager","onReceived() "  + intent);
			    // With no connectivity at all, both types are reset and every listener gets
			    // dataDisconnected, even if nothing was announced before.
			    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			    if (noConnectivity) 
			    {
			        Log.i("ConnectionManager", "No connectivity!");
			        mOtherConType = INetworkCtrlObserver.EConnType.None; 
					mActiveConType = INetworkCtrlObserver.EConnType.None;
					synchronized (listeners)
					{
						for (IConnectionManagerListener l: listeners)
						{
							l.dataDisconnected();
						}
					}
			        return;
			    } 
			    // EXTRA_NETWORK_INFO is preferred and EXTRA_OTHER_NETWORK_INFO is the fallback. A
			    // broadcast with neither is ignored.
			    NetworkInfo mNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			   
			    if ( mNetworkInfo == null )
			    {
			    	mNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			    }
		    
			    if ( mNetworkInfo == null )
			    {
			    	return;
			    }
			    if (mNetworkInfo.isConnected() ==true)
			    {
			    	Log.d("ConnectionManager", "Connected to:");
				   	Log.d("ConnectionManager", "Type " + mNetworkInfo.getTypeName() + " " + mNetworkInfo.getType() + " subtype " + mNetworkInfo.getSubtypeName() + " " + mNetworkInfo.getSubtype());
			    	
					ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
					// A connected network counts only if its type matches the system's current
					// active network. Otherwise it is only logged.
					if( (netInfo != null) && (netInfo.getType() == mNetworkInfo.getType()) )
					{
						INetworkCtrlObserver.EConnType conType = INetworkCtrlObserver.EConnType.CellHighSpeed;
						// Type 1 is ConnectivityManager.TYPE_WIFI. Every other type is treated as
						// CellHighSpeed.
						if (mNetworkInfo.getType()==1)
						{	
							conType = INetworkCtrlObserver.EConnType.Wifi;
					    }
						mOtherConType = conType;
						
						Log.d("ConnectionManager", "Type " + mNetworkInfo.getTypeName() + " " + mNetworkInfo.getType() + " subtype " + mNetworkInfo.getSubtypeName() + " " + mNetworkInfo.getSubtype() + " connected and ACTIVE");
						
						// With nothing active, the network is promoted and announced. For example,
						// when Wi-Fi connects from None, listeners get dataConnected(Wifi).
						if ( mActiveConType == INetworkCtrlObserver.EConnType.None )
						{
							mActiveConType = mOtherConType;
							mOtherConType = INetworkCtrlObserver.EConnType.None;
							
							if (mActiveConType!=INetworkCtrlObserver.EConnType.None)
							{
								synchronized (listeners)
								{
									for (IConnectionManagerListener l: listeners)
									{
										l.dataConnected(mActiveConType);
									}
								}
							}
						} else if ( mActiveConType == conType )
						{
							Log.d("ConnectionManager", "No change in Active network");
							mOtherConType = INetworkCtrlObserver.EConnType.None;
						}	
						else
						{
							// Another network is already active; keep it and remember the new one
							Log.d("ConnectionManager", "Current active network is " + mActiveConType.toString() +  " newly activated network is " + mOtherConType.toString());
						}
					} else
					{
						Log.d("ConnectionManager", "Type " + mNetworkInfo.getTypeName() + " " + mNetworkInfo.getType() + " subtype " + mNetworkInfo.getSubtypeName() + " " + mNetworkInfo.getSubtype() + " connected but not ACTIVE yet");
					}
			    }
			    else 
			    {
			    	// Example: active Wifi and other CellHighSpeed. When Wi-Fi drops, listeners
			    	// get dataDisconnected, then CellHighSpeed becomes active and is announced.
			    	INetworkCtrlObserver.EConnType conType = INetworkCtrlObserver.EConnType.CellHighSpeed;
				   	if (mNetworkInfo.getType()==1)
				   	{
				   		conType = INetworkCtrlObserver.EConnType.Wifi;
				   	}
			    	
				   	if ( mActiveConType == conType )
				   	{
						Log.d("ConnectionManager", "Current active network got disconnected ");
						mActiveConType = INetworkCtrlObserver.EConnType.None;
						
						// first notify the disconnection
						synchronized (listeners)
						{
							for (IConnectionManagerListener l: listeners)
							{
								l.dataDisconnected();
							}
						}

						if (mOtherConType != conType)
						{
							// switch to the other network and notify the connection
							Log.d("ConnectionManager", "There is another active network, connecting to " + mOtherConType.toString());
							mActiveConType = mOtherConType;
							mOtherConType = INetworkCtrlObserver.EConnType.None;	
							// If no other network is remembered, active stays None after the
							// disconnect notice.
							if (mActiveConType!=INetworkCtrlObserver.EConnType.None)
							{
								synchronized (listeners)
								{
									for (IConnectionManagerListener l: listeners)
									{
										l.dataConnected(mActiveConType);
									}
								}
							}
						}
						else
						{	
							mOtherConType = INetworkCtrlObserver.EConnType.None;
						}
				   	} else if ( mOtherConType == conType )
				   	{
						Log.d("ConnectionManager", "Network that is not currently active got disconnected " + mOtherConType.toString());
						mOtherConType = INetworkCtrlObserver.EConnType.None;
				   	} else
					{
						Log.d("ConnectionManager", "Network that was not reported active got disconnected " + conType.toString());
						// A drop of a type that is neither tracked one still promotes a remembered
						// other network and announces it, with no dataDisconnected first.
						if (mOtherConType !=INetworkCtrlObserver.EConnType.None)
						{
							mActiveConType = mOtherConType;
							mOtherConType = INetworkCtrlObserver.EConnType.None;	
							if (mActiveConType!=INetworkCtrlObserver.EConnType.None)
							{
								synchronized (listeners)
								{
									for (IConnectionManagerListener l: listeners)
									{
										l.dataConnected(mActiveConType);
									}
								}
							}
						}
					}
					
			    }		    
			}
		}
	}

	/**
	 * Clears both types without notifying any listener.
	 */
	@Override
	public void resetConType() 
	{
		mActiveConType = INetworkCtrlObserver.EConnType.None;
		mOtherConType = INetworkCtrlObserver.EConnType.None;
		
	}

	@Override
	public void start() 
	{
		if ( !started )
		{
			IntentFilter filter=new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    	
			// Registers on Utils.getContext(). stop must unregister on that same context.
			Utils.getContext().registerReceiver( this, filter );
			
			mOtherConType = INetworkCtrlObserver.EConnType.None;
			mActiveConType = INetworkCtrlObserver.EConnType.None;
			started = true;
			Log.d("ConnectionManager", "ConnectionManager started ...");
		}
		else
		{
			Log.d("ConnectionManager", "ConnectionManager already started ...");
		}
	}

	@Override
	public void stop() 
	{	
		if ( started )
		{
			// Listeners are dropped before unregistering, so a later start begins with none.
			listeners.clear();
			Utils.getContext().unregisterReceiver( this );
			started = false;
			mOtherConType = INetworkCtrlObserver.EConnType.None; 
			mActiveConType = INetworkCtrlObserver.EConnType.None;
		}
		Log.d("ConnectionManager", "ConnectionManager stopped ...");		
	}

	@Override
	public void addListener(IConnectionManagerListener listener) 
	{
		synchronized (listeners)
		{
			listeners.add(listener);
			// The new listener immediately receives the current state, so it starts in step
			// without waiting for the next broadcast.
			if ( mActiveConType != INetworkCtrlObserver.EConnType.None)
			{
				listener.dataConnected(mActiveConType);
			}else
			{
				listener.dataDisconnected();
			}		
		}
	}

	@Override
	public void removeListener(IConnectionManagerListener listener) 
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	@Override
	public INetworkCtrlObserver.EConnType getOtherConType(){
		return mOtherConType;
	}

}
