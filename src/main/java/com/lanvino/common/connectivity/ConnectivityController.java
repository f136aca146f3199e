/*
 * Tracks the device's data connection and reports changes to attached observers through a small
 * state machine. Telephony callbacks and connectivity broadcasts are turned into events such as
 * onConnectedCell, onCell, onSuspended and onDisconnected, which are sent to the active state
 * object. Each state decides whether to move to another state through changeState, which exits the
 * old state, builds the new one with getStateObject and enters it. States report to observers
 * through the fireOn* helpers, which wrap each call in an action run by the synchronized
 * observable delegate. The constructor must run before start, and close undoes what start
 * registered.
 */
package com.lanvino.common.connectivity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;

public class ConnectivityController 
extends PhoneStateListener
implements IConnectivityController, IObservable<IConnectivityCtrlObserver> {
	
	private static final String TAG = "ConnectivityController";
	
	/**
	 * Each connected value except eConnectedCell has a state class in getStateObject, so
	 * requesting eConnectedCell yields no state object.
	 */
	public enum EStates { 
		eDisconnected,
		eConnectedWiFi,
		eConnectedCell,
		eConnected3G,
		eConnected2G,
		eConnected3_5G,
		eConnected4G,
		eConnected2_5G,
		eConnected1RxTT, 
		eConnectedCDMA,		
		eConnectedEvDo0,
		eConnectedEvDoA,	
		eTransition, 
		eSuspended }; 
		
	private Context 			mContext;
	/**
	 * The current state; every callback and handler message is sent to it, and only changeState
	 * replaces it after the constructor.
	 */
	private BaseConnectivityState _activeState;	
	
	private ISettingsCtrlActions mSettingsCtrl;
	
	private ServiceHandler		_mSvcHandler;
	private ConnectivityReceiver mConnreceiver;
	private TelephonyManager	_mTelMgr;
	private ConnectivityManager _conMgr; 
	
	private SyncObservableDelegate <IConnectivityCtrlObserver> m_observableAdapter =
			new SyncObservableDelegate <IConnectivityCtrlObserver>();
	
	/**
	 * Set only by onSignalStrengthsChanged, which is subscribed only when remote debugging is
	 * enabled, so otherwise it stays null.
	 */
	private SignalStrength signalStrength;
	/**
	 * Written only by getConnectionType when the active network is a connected non-WiFi network;
	 * getCellModeType reads it, so call getConnectionType first to get a current value.
	 */
	private int subType;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs the controller, and messages from the receiver are handled on that thread.
	 */
	class ServiceHandler extends Handler{ 
		
		public ServiceHandler() {}
		
		@Override
		public void handleMessage(Message msg) {
			// The active network info is only logged here; the state decision below uses the
			// message fields alone.
			Log.i("ConnectivityController", "ServiceHandler, message handling: " + msg.toString());
			if (_conMgr != null) {
				NetworkInfo ni = _conMgr.getActiveNetworkInfo();
				if (ni != null) {
					Log.i("ConnectivityController", "ActiveNetworkInfo" + ni.toString());
				}
			}
			
			// disconnect message from the ConnectivityReceiver
			if (msg.what == 204) {
				_activeState.onDisconnected();
			} else {
				// For any message other than the disconnect message, arg1 carries the
				// ConnectivityManager network type and arg2 the TelephonyManager subtype; types
				// not listed are ignored.
				switch (msg.arg1) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
					// Maps the mobile subtype to a cell class, for example NETWORK_TYPE_HSPAP
					// gives e4G and EVDO_B gives e3_5G; an unlisted subtype leaves the state
					// unchanged.
					switch(msg.arg2)	{
					case TelephonyManager.NETWORK_TYPE_GPRS:	_activeState.onConnectedCell(ECellType.e2G);  break;
					case TelephonyManager.NETWORK_TYPE_EDGE:	_activeState.onConnectedCell(ECellType.e2_5G);    break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:	_activeState.onConnectedCell(ECellType.e3G);    break;
					case TelephonyManager.NETWORK_TYPE_HSPA:	_activeState.onConnectedCell(ECellType.e3_5G);   	break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:	_activeState.onConnectedCell(ECellType.e3G);    break;
					case TelephonyManager.NETWORK_TYPE_UMTS:	_activeState.onConnectedCell(ECellType.e3G);   	break;
					case TelephonyManager.NETWORK_TYPE_CDMA:	_activeState.onConnectedCell(ECellType.eCdma);	break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:	_activeState.onConnectedCell(ECellType.eEvDo0);	break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:	_activeState.onConnectedCell(ECellType.eEvDoA);	break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:	_activeState.onConnectedCell(ECellType.e1RxTT);	break;
					    
					case TelephonyManager.NETWORK_TYPE_EHRPD: _activeState.onConnectedCell(ECellType.e4G);    break;
					case TelephonyManager.NETWORK_TYPE_HSPAP: _activeState.onConnectedCell(ECellType.e4G);    break;
					
					case TelephonyManager.NETWORK_TYPE_EVDO_B: _activeState.onConnectedCell(ECellType.e3_5G);    break;
					    
				    case TelephonyManager.NETWORK_TYPE_IDEN: _activeState.onConnectedCell(ECellType.e2G);    break;
				    case TelephonyManager.NETWORK_TYPE_LTE: _activeState.onConnectedCell(ECellType.e4G);	break;
				    
				    // An unknown subtype produces no event, unlike onDataConnectionStateChanged,
				    // which maps unknown types to e2G.
				    case TelephonyManager.NETWORK_TYPE_UNKNOWN: break;
				      
					}
					break;
				// WiFi has no subtype, so arg2 is not read on this path.
				case ConnectivityManager.TYPE_WIFI :
					_activeState.onConnectedWifi();	
					break;
			    } 
			}
		}
	    
	}		
	
	/**
	 * Callback used by getLocalIpAddress to hand back the chosen address and interface name;
	 * connected states pass themselves as this callback.
	 */
	interface INetworkParams{
		public void 	setIPAddress(String ipAddr);	
		public void 	setNetworkIfcName(String ifcName);
	}
	
	/**
	 * Starts in the disconnected state and enters it directly rather than through changeState,
	 * because there is no previous state to exit.
	 */
	public ConnectivityController (Context ctx, ISettingsCtrlActions settings) {
		
		Log.i("ConnectivityController", "Created!");
		mContext = ctx;
		mSettingsCtrl = settings;
		_activeState = new StateDisconnected();
		_activeState.onEnter();
		
		_conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		_mTelMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		mConnreceiver = new ConnectivityReceiver();
		// The handler is created here and registered with the receiver before start registers that
		// receiver for broadcasts.
		_mSvcHandler = new ServiceHandler();
		mConnreceiver.registerHandler(_mSvcHandler);
	}
	
	/**
	 * Builds a fresh state object on every transition, so a state's fields such as a stored IP
	 * address or SSID do not carry over from an earlier instance of the same state.
	 */
	private	BaseConnectivityState getStateObject (EStates newState) {
		BaseConnectivityState state;
		
		switch (newState) {
			case eDisconnected:       state = new StateDisconnected();	break;
			case eConnectedWiFi:	  state = new StateConnectedWiFi();	break;
			case eConnected3G:        state = new StateConnected3G();     break;
			case eConnected2G:        state = new StateConnected2G();     break;
			case eTransition:         state = new StateTransition();      break;
			case eSuspended:          state = new StateSuspended();       break;
			case eConnected1RxTT:     state = new StateConnected1RxTT();  break;
			case eConnected2_5G:      state = new StateConnected2_5G();   break;
			case eConnected4G:        state = new StateConnected4G();   break;
			case eConnected3_5G:      state = new StateConnected3_5G();   break;
			case eConnectedCDMA:      state = new StateConnectedCDMA();   break;
			case eConnectedEvDo0:     state = new StateConnectedEvDo0();  break;
			case eConnectedEvDoA:     state = new StateConnectedEvDoA();  break;
			// Reached for eConnectedCell, which has no matching class.
			default:                  state = null;                       break;
		}
		
		return state;
	}
	
	private void	changeState (EStates newState) {
		changeState(newState, false);
	}
	
	/**
	 * Exit of the old state always runs before the new state is built and entered; fSameConn tells
	 * a mobile state that the IP address did not change, so it skips the data-connected
	 * notification.
	 */
	private void	changeState (EStates newState, boolean fSameConn) {
		if (newState.equals(_activeState.type)) {
			Log.w("ConnectivityController", "Transition to same state: " + newState.toString());
		} else {
			_activeState.onExit();
			_activeState = getStateObject(newState);
			
			if (_activeState == null)
				Log.e("ConnectivityController", "Can't instantiate class " + newState.toString());
			
			if (!_activeState.onEnter(fSameConn)) {
				Log.e("ConnectivityController", "Can't enter state  " + newState.toString());
			} else {
				Log.i("ConnectivityController","Entered State " + newState.toString());	
			}
		}
	}

	private void	changeState (EStates newState, String ipAddr) {
		changeState (newState, ipAddr, null);
	}
	
	/**
	 * Used for entering the suspended state with a stored IP address; profName is the string
	 * handed to onEnter, and a non-null cellType selects the two-argument onEnter instead.
	 */
	private void	changeState (EStates newState, String profName, ECellType cellType) {
		
				if (newState.equals(_activeState.type)) {
					Log.w("ConnectivityController", "Transition to same state: " + newState.toString());
				} else {
					_activeState.onExit();
					_activeState = getStateObject(newState);
					
					if (_activeState == null)
						Log.e("ConnectivityController", "Can't instantiate class " + newState.toString());
					
					boolean enterStatus; 
					// With a null cellType, as from changeState(newState, ipAddr), the string-only
					// onEnter is called; StateSuspended uses that overload to store the address.
					if (cellType != null)
						enterStatus = _activeState.onEnter(profName, cellType);
					else 
						enterStatus = _activeState.onEnter(profName);
					if (!enterStatus) {
						Log.e("ConnectivityController", "Can't enter state  " + newState.toString());
					} else {
						Log.i("ConnectivityController","Entered State " + newState.toString());	
					}
				}
			}
	
	/**
	 * Data connection and service state changes are always requested; signal strength callbacks
	 * are added only when the remote debug feature setting is on.
	 */
	public void start() { 		
		int events = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;
		
	    if (mSettingsCtrl.getBool(ESetting.FeatureRemoteDebug))
	    	events = events | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
	    
		_mTelMgr.listen(this, events);
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    // After this registration, connectivity broadcasts reach the receiver, which forwards them
	    // as messages to the handler registered in the constructor.
	    mContext.registerReceiver(mConnreceiver, filter);
	}
	
	/**
	 * Undoes start and the constructor's handler registration; each step has its own try block, so
	 * a failure in one does not prevent the others from running.
	 */
	public void close()	{
		Log.d(TAG, "ConnectivityControl close()");

		if (mConnreceiver != null) {
			//first unregister handler
			try {
				// The handler is detached first so that no broadcast delivered during teardown is
				// forwarded to the state machine.
				mConnreceiver.unregisterHandler();
			} catch (Throwable error) {
				Log.e(TAG, "Unable to unregister handler " + error.getMessage());
			}
			
			try {
				mContext.unregisterReceiver(mConnreceiver);
			} catch (Throwable error) {
				Log.e(TAG, "Unable to unregister receiver " + error.getMessage());
				Log.i(TAG, "exiting Bria");
			}
		}
		
		if (_mTelMgr != null) {
			try {
				// LISTEN_NONE stops all PhoneStateListener callbacks to this object.
				_mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
			} catch (Throwable error) {
				Log.e(TAG, "Unable to clear listener " + error.getMessage());
			}
		}
	}
	
	/**
	 * Only GSM phones are checked for a ready SIM; other phone types return true, and a missing
	 * TelephonyManager returns false.
	 */
	public boolean checkIfPhoneIsReady() {
		boolean res = true;
		if (_mTelMgr != null) {
			if (_mTelMgr.getPhoneType()==TelephonyManager.PHONE_TYPE_GSM) {
				int simstate = _mTelMgr.getSimState();
				if (simstate != TelephonyManager.SIM_STATE_READY) {
					Log.w(TAG, "SIM card is not ready!");
					res = false;
				}
			}
		} else {
			Log.e(TAG, "TelephonyManager is not valid!");
			res = false;
		}
		return res;
	}

	@Override
	public IConnectivityCtrlObserver.EDataConType getConnectionType(){ 
		// Returns null when there is no connection manager, no active network, or the active
		// network is not in the CONNECTED state.
		IConnectivityCtrlObserver.EDataConType lConType = null;
		if (_conMgr != null) {
			NetworkInfo ni = _conMgr.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.getState() == NetworkInfo.State.CONNECTED) {						
					if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
						lConType = IConnectivityCtrlObserver.EDataConType.eWiFi;
					}
					else {
						// Saves the subtype as a side effect so getCellModeType can classify the
						// cell network later.
						subType = ni.getSubtype(); 
						lConType = IConnectivityCtrlObserver.EDataConType.eCell;			
					}
				}
			}
		}
		return lConType;
	}
	
	@Override
	public ECellType	getCellModeType() {
		ECellType lConType;
		// Unlike the handler and onDataConnectionStateChanged, this mapping gives e3_75G for
		// HSPAP; unknown and unlisted subtypes give eNone.
		switch(subType)	{
		    case TelephonyManager.NETWORK_TYPE_GPRS:
		        lConType = ECellType.e2G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_EDGE:
		        lConType = ECellType.e2_5G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_HSDPA:
		        lConType = ECellType.e3G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_HSPA:
		        lConType = ECellType.e3_5G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_HSUPA:
		        lConType = ECellType.e3G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_UMTS:
		        lConType = ECellType.e3G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_CDMA:
		        lConType = ECellType.eCdma;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_EVDO_0:
		        lConType = ECellType.eEvDo0;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_EVDO_A:
		        lConType = ECellType.eEvDoA;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_1xRTT:
		        lConType = ECellType.e1RxTT;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_EHRPD:
		        lConType = ECellType.e4G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_HSPAP:
		        lConType = ECellType.e3_75G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_EVDO_B:
		        lConType = ECellType.e3_5G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_IDEN:
		        lConType = ECellType.e2G;  
		        break;			        
		    case TelephonyManager.NETWORK_TYPE_LTE:
		        lConType = ECellType.e4G;  
		        break;
		        
		    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		        lConType = ECellType.eNone;  
		        break;		
		        
		    default:
		        lConType = ECellType.eNone;  
		   
		
		}

		return lConType;
	}
	
	// ---------- Callback implementations -------------------------
	
	@Override
	public void	onDataConnectionStateChanged(int state) {
		// Called by the telephony service; connected data is classified by the current network
		// type and passed to onCell, suspended data to onSuspended, and every other state to
		// onCellDisconnected.
		Log.i(TAG, "onDataConnectionStateChanged() called with state "+ state);
		if (state == TelephonyManager.DATA_CONNECTED) {
			Log.i(TAG, "Data connected. NetworkType is " + _mTelMgr.getNetworkType());
			
			ECellType lConType;
			switch(_mTelMgr.getNetworkType())	{
			    case TelephonyManager.NETWORK_TYPE_EDGE:
			        lConType = ECellType.e2_5G;  
			        break;
	
			    case TelephonyManager.NETWORK_TYPE_EHRPD: lConType = ECellType.e4G;  break;
			    case TelephonyManager.NETWORK_TYPE_HSDPA: lConType = ECellType.e3G;  break;			        
			    case TelephonyManager.NETWORK_TYPE_HSPA: lConType = ECellType.e3_5G;  break;			        
			    case TelephonyManager.NETWORK_TYPE_HSPAP: lConType = ECellType.e4G;  break;			        
			    case TelephonyManager.NETWORK_TYPE_HSUPA: lConType = ECellType.e3G;  break;			        
			    case TelephonyManager.NETWORK_TYPE_UMTS: lConType = ECellType.e3G;  break;			        
	
			    case TelephonyManager.NETWORK_TYPE_1xRTT:
			        lConType = ECellType.e1RxTT;  
			        break;
	
			    case TelephonyManager.NETWORK_TYPE_EVDO_0: lConType = ECellType.eEvDo0;  break;
			    case TelephonyManager.NETWORK_TYPE_EVDO_A: lConType = ECellType.eEvDoA;  break;
			    case TelephonyManager.NETWORK_TYPE_EVDO_B: lConType = ECellType.e3_5G;  break;
			        
			    case TelephonyManager.NETWORK_TYPE_CDMA:
			        lConType = ECellType.eCdma;  
			        break;
			       
			    case TelephonyManager.NETWORK_TYPE_IDEN:
			        lConType = ECellType.e2G;  
			        break;
			         
			    case TelephonyManager.NETWORK_TYPE_LTE:
			        lConType = ECellType.e4G;  
			        break;
			        
			    case TelephonyManager.NETWORK_TYPE_GPRS:
			        lConType = ECellType.e2G;  
			        break;
			    
			    // Any network type not listed, including unknown, is treated as e2G so the state
			    // always receives a cell event when data is connected.
			    default:
			        lConType = ECellType.e2G;
			}
			
			_activeState.onCell(lConType);
		} else if (state == TelephonyManager.DATA_SUSPENDED) {
			_activeState.onSuspended(); 
		} else  {
			_activeState.onCellDisconnected();
	    }
	}

	
	@Override
	public void onServiceStateChanged (ServiceState serviceState) {
		Log.i(TAG, "onServiceStateChanged " + serviceState.toString());
		EServiceState state;
		
		// Maps the telephony service state to the observer enum; emergency-only, in service and
		// out of service each have their own value.
		switch (serviceState.getState()) {
		case ServiceState.STATE_EMERGENCY_ONLY:
			state = EServiceState.eEmergency;
			break;

		case ServiceState.STATE_IN_SERVICE:
			state = EServiceState.eAvailable;
			break;
			
		case ServiceState.STATE_OUT_OF_SERVICE:
			state = EServiceState.eLost;
			break;
			
		case ServiceState.STATE_POWER_OFF:
			// Power-off first tells the active state, then falls through to the default so
			// observers receive ePowOff; any unlisted state also reports ePowOff.
			_activeState.onPowerOff();
			
		default:
			state = EServiceState.ePowOff;
			break;
		}
		
		// Observers are told on every service state change, even when the state object ignores it.
		fireOnServiceStatusChanged(state);
	}		
	
	@Override
	public SignalStrength getSignalStrength(){
		// Returns the last value received, or null if no signal strength callback has arrived yet.
		return signalStrength;
	}
	
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		this.signalStrength = signalStrength;
		Log.i(TAG, "onSignalStrengthsChanged " + signalStrength.toString());
	}
	
	//---------- private methods -----------------------
	
	private String getPreferableIpAddress(List<InetAddress> IpAddresses){
		
		// Returns an empty string rather than null when no usable address exists, so callers test
		// it with TextUtils.isEmpty.
		String IpAddressesText = "";
		InetAddress inaddr = null;
		
		if(IpAddresses.size() == 0){
		return IpAddressesText;
		}
		
		if(IpAddresses.size() > 1 ){
			
			//prefer IPv4 address in case more than one address is available to sip stack
			Iterator<InetAddress> inadItr = IpAddresses.iterator();
			
			boolean foundipv4 = false;
			
			while(inadItr.hasNext()){
				
				InetAddress inadx = inadItr.next();
				
				if((inadx instanceof Inet4Address) && (!inadx.isLoopbackAddress()) ){
					
					inaddr  = inadx;
					foundipv4 = true;
					break;
				}
				
			}
			
			// With no IPv4 candidate the first non-loopback address of any family is used, so
			// [::1, fe80::2] yields fe80::2; if all are loopback inaddr stays null.
			if(!foundipv4){
				
				ListIterator<InetAddress> inadAltItr = IpAddresses.listIterator();
				
				while(inadAltItr.hasNext()){
					
					InetAddress inadx = inadAltItr.next();
					
					if((!inadx.isLoopbackAddress())){
						
						inaddr  = inadx;
						break;
						
					}
				}
				
			}
		}
		else{
			
			// A single address is used only if it is not a loopback address.
			inaddr = IpAddresses.get(0);
			
			if(inaddr.isLoopbackAddress()){
				
				inaddr =null;
				
			}
		}

		if(inaddr != null){
			
			IpAddressesText = Utils.getIpAddressAsText(inaddr.getAddress());
			
			// A conversion that gives empty text leaves the result empty, as though no address had
			// been found.
			if(TextUtils.isEmpty(IpAddressesText)){
				
				Log.w(TAG, "Faild to get IP address from byte array");
				IpAddressesText = "";
			}
		}
		else{
			
			Log.w(TAG, "No valid InetAddress for the current Network Interface");
		}
		
		return IpAddressesText;
		
	}
	
	/**
	 * Walks the interfaces in the order the system returns them and stops at the first one whose
	 * address list yields a non-empty preferred address; a null callback means only the address is
	 * returned.
	 */
	private String getLocalIpAddress(INetworkParams nwParams) {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			
			if (en != null) {
				NetworkInterface intf;
				while (en.hasMoreElements()) {
					intf = en.nextElement();
					String interfaceDisplayName  = intf.getDisplayName();
					// Interfaces without a display name are skipped, since the name is reported
					// through the callback.
					if (interfaceDisplayName != null){
					
						List <InetAddress> listIpAddr =  Collections.list(intf.getInetAddresses());
						
						if(!listIpAddr.isEmpty()){
							
							String preferableIpAddress = getPreferableIpAddress(listIpAddr);
							
							if(!TextUtils.isEmpty(preferableIpAddress)){
								// The callback gets the address and interface name before the
								// method returns, so a state passing itself sees both updated
								// together.
								if (nwParams != null) {
									nwParams.setIPAddress(preferableIpAddress);
									nwParams.setNetworkIfcName(intf.getDisplayName());
								}
								
								return preferableIpAddress;	
							}
						}
					}					
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, e.toString());
		}
		catch (NullPointerException  npe) {
			
			Log.e(TAG, "getNetworkInterfaces failed with  NullPointerException");
			
		}
		// Reached when no interface yields an address or when enumeration throws; callers treat
		// null as a different connection.
		return null;
	}	

	/**
	 * Delegates to the active state, so the address reflects whatever that state last recorded.
	 */
	public String getIpAddress() {
		String ipAddress;
		if (_activeState != null) {
			ipAddress = _activeState.getIPAddress();
		} else {
			Log.e(TAG, "_activeState is null!");
			ipAddress = null;
		}
		return ipAddress;
	}
	
	// ---------- Disconnect State -----------------------
	class StateDisconnected extends BaseConnectivityState {
		/**
		 * Only the events shown here lead out of the disconnected state: a WiFi connection or a
		 * classified cell connection.
		 */
		public EStates type = EStates.eDisconnected;
		
		@Override
		public void onConnectedWifi() {
			changeState(EStates.eConnectedWiFi);
		}	
		@Override
		public void onConnectedCell(ECellType subType) {
			// A cell type without a matching state, such as eNone, leaves the controller
			// disconnected.
			switch(subType) {
			case e2G:   changeState(EStates.eConnected2G);   break;
			case e2_5G: changeState(EStates.eConnected2_5G);   break;
			case e3G:   changeState(EStates.eConnected3G);   break;
			case e3_5G: changeState(EStates.eConnected3_5G);   break;
			case e4G:   changeState(EStates.eConnected4G);   break;
			case e1RxTT:changeState(EStates.eConnected1RxTT);break;
			case eCdma:	changeState(EStates.eConnectedCDMA);break;
			case eEvDo0:changeState(EStates.eConnectedEvDo0);break;
			case eEvDoA:changeState(EStates.eConnectedEvDoA);break;
			default:	break;
			}
		}
	}
	
	// ---------- Connected CELL Abstract State -----------------------
		abstract class StateConnectedMobile extends BaseConnectedState {
			/**
			 * Subclasses supply the cell type reported to observers and whether voice and data can
			 * run at the same time.
			 */
			abstract ECellType getCellType();	
			abstract boolean isSimultaneous();
			
			/**
			 * Entry fails when the phone is not ready, with no notification; otherwise observers
			 * hear of the data connection unless fSameCon reports an unchanged address.
			 */
			@Override
			public boolean onEnter(boolean fSameCon) {
				boolean res = true;
				super.onEnter();
				if (!checkIfPhoneIsReady()) {
					res = false;
				} else {
					Log.i(TAG, getClass().getSimpleName() + ": IP address is: " + mIpAddr);
					
					// Skipping the notification for an unchanged connection stops observers from
					// treating a subtype switch with the same address as a new network.
					if (!fSameCon) {				
						fireOnDataConnected(EDataConType.eCell, getCellType(), isSimultaneous());						
					} else {
						Log.i(TAG, getClass().getSimpleName()+": Same IP address as the previous one!");
					}					
				}
				return res;
			}
			
			@Override
			protected void updateNetworkParams() {
				// Passing this as the callback lets getLocalIpAddress write the address and
				// interface name into this state.
				getLocalIpAddress(this);
			}
			
			@Override public void onConnectedWifi() { changeState(EStates.eConnectedWiFi); }
			
			@Override public void onCellDisconnected() { changeState(EStates.eTransition); }
			
			@Override
			public void onCell(ECellType subType) {
				boolean sameConnection = false;
				Log.i("ConnectivityController",getClass().getSimpleName()+".onCell: IP address is: "+getLocalIpAddress(null) );
				String ipAddr = getLocalIpAddress(null);
				if (ipAddr!=null) {
					if (ipAddr.equals(mIpAddr)) {
						sameConnection = true;
						if (getCellType() != subType ) {
							sameConnection = false; // same IP address but a different cell type
						}
					}
				}
				
				// Moves to the state for the new cell type; if that equals the current state's
				// type, changeState only logs a warning.
				switch(subType) {
				case e2G:   changeState(EStates.eConnected2G, sameConnection);  break;
				case e2_5G: changeState(EStates.eConnected2_5G, sameConnection);  break;
				case e3G:   changeState(EStates.eConnected3G, sameConnection);  break;
				case e3_5G: changeState(EStates.eConnected3_5G, sameConnection);  break;
				case e4G:   changeState(EStates.eConnected4G, sameConnection);  break;
				case e1RxTT:changeState(EStates.eConnected1RxTT, sameConnection);break;
				case eCdma:	changeState(EStates.eConnectedCDMA, sameConnection);break;
				case eEvDo0:changeState(EStates.eConnectedEvDo0,sameConnection);break;
				case eEvDoA:changeState(EStates.eConnectedEvDoA,sameConnection);break;
				default:break;
				}
			}
			@Override public void onPowerOff() { changeState(EStates.eDisconnected); }
		}

		// ---------- Connected Abstract GSM Simultan State -----------------------			
		abstract class StateConnectedGSMSimultan extends StateConnectedMobile {
			public StateConnectedGSMSimultan() {
				super();
			}
			
			@Override
			public boolean onEnter(boolean fSameCon) {
				// The cell mode notification is sent only after a successful entry, so a phone
				// without a ready SIM produces neither event.
				boolean res = super.onEnter(fSameCon);
				if (res) { fireOnCellModeChanged (true); }
				return res;
			}
			
			@Override boolean isSimultaneous() { return true; }
			
			@Override
			public void onSuspended() {
				Log.w(TAG, getClass().getSimpleName()+": Suspending simultaneous connection!");
				// The current address is handed to the suspended state so it can tell later
				// whether the resumed connection kept it.
				changeState(EStates.eSuspended, mIpAddr); 
			}
		}

		
		// ---------- Connected Abstract GSM Non Simultan State -----------------------					
		abstract class StateConnectedGSMNonSimultan extends StateConnectedMobile {
			public StateConnectedGSMNonSimultan() { 
				super();
				}
			
			@Override
			public boolean onEnter(boolean fSameCon) {
				boolean res = super.onEnter(fSameCon);				
				// Reports false for 2G and 2.5G, whose subclasses derive from this state.
				if (res) { fireOnCellModeChanged (false); }
				return res;
				}
			
			@Override boolean isSimultaneous() { return false; }
			
			@Override
			public void onSuspended() { changeState(EStates.eSuspended,  mIpAddr);}
		}	
		
		// ---------- Connected 4G State -----------------------				
		class StateConnected4G extends StateConnectedGSMSimultan {
			StateConnected4G() {
				super();
			}
			ECellType getCellType() { return ECellType.e4G; }
		}			
	
		// ---------- Connected 3G State -----------------------				
		class StateConnected3G extends StateConnectedGSMSimultan {
			public StateConnected3G() {
				super();
			}
			ECellType getCellType() { return ECellType.e3G; }
		}	
			
		// ---------- Connected 3.5G State -----------------------				
		class StateConnected3_5G extends StateConnectedGSMSimultan {
			StateConnected3_5G() {
				super();
			}
			ECellType getCellType() { return ECellType.e3_5G; }
		}			
		
		// ---------- Connected Non Simultan State -----------------------			
		class StateConnected2G extends StateConnectedGSMNonSimultan {
			StateConnected2G() {
				super();
			}
			ECellType getCellType() { return ECellType.e2G; }
		}	
		
		// ---------- Connected Non Simultan State -----------------------	
		class StateConnected2_5G extends StateConnectedGSMNonSimultan {
			public StateConnected2_5G()  { 
				super();
			}
			ECellType getCellType() { return ECellType.e2_5G; }
		}
			
		// ---------- Connected CDMA State -----------------------	
		class StateConnectedCDMA extends StateConnectedMobile {
		public StateConnectedCDMA() { 
			super();
			// Fired from the constructor, so the cell mode notification goes out while
			// getStateObject builds the state, after the old state's onExit and before onEnter;
			// subclasses inherit this.
			fireOnCellModeChanged (true);
			}
		@Override boolean isSimultaneous() { return true; }
		ECellType getCellType() { return ECellType.eCdma; }
		}	

		// ---------- Connected 1xRTT simultan network -----------------------		
			class StateConnected1RxTT extends StateConnectedCDMA {
				StateConnected1RxTT() { 
					super();
				}
				ECellType getCellType() { return ECellType.e1RxTT; }
			}
			
		// ---------- Connected EvDo0 simultan network -----------------------		
		class StateConnectedEvDo0 extends StateConnectedCDMA {
			StateConnectedEvDo0() { 
				super();
			}
			ECellType getCellType() { return ECellType.eEvDo0; }
		}
	// ---------- Connected EvDoA simultan network -----------------------		
			class StateConnectedEvDoA extends StateConnectedCDMA {
				StateConnectedEvDoA() { 
					super();
				}
				ECellType getCellType() { return ECellType.eEvDoA; }
			}
		
	// ---------- Connected WIFI State -----------------------	
		class StateConnectedWiFi extends BaseConnectedState {
			/**
			 * Last SSID seen; starts empty so any real SSID differs from it.
			 */
			private String 		mSsid;
			private WifiManager mWifiManager;
			
			public StateConnectedWiFi() {
				mSsid = "";
				mWifiManager = null;
			}
			
			// converts an IPv4 address in network byte order to dotted text
			private String getFormatedIPAddress(int ip) {
				// For example, ip 0x0100A8C0 yields bytes 0xC0, 0xA8, 0x00, 0x01 from the lowest
				// byte up, giving 192.168.0.1.
				String formated = "";
				for (int i = 0; i < 4; i++) {
					// Shift binds tighter than the AND, so this masks byte i in place before
					// shifting it down.
					int temp = ip & 0xFF << i*8;		
					temp = temp >> i*8;
					// For i equal to 3 the arithmetic shift keeps the sign, so a top byte of 0xC8
					// gives -56, corrected here to 200.
					if (temp < 0) temp += 256;	
					formated += temp; 
					if (i != 3) {
						formated += ".";
					}
				}

				return formated;			
			}
			
			@Override
			public boolean onEnter(boolean fSameCon) {
				boolean res = true;
				
				super.onEnter();
				// Missing WiFi details are only logged; entry still succeeds and observers are
				// still told of the WiFi connection.
				mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
				if (mWifiManager != null) {
					WifiInfo info = mWifiManager.getConnectionInfo();
					if (info != null) {
						if (info.getSSID() != null) {
							mSsid = info.getSSID();
							
							Log.i("ConnectivityController",getClass().getSimpleName()+": network SSID is: "+mSsid+", IP address is: "+mIpAddr);							
						}
					}
				} else {
					Log.e("ConnectivityController",getClass().getSimpleName()+": Cannot get reference to the WiFiManager.");
				}
				// WiFi is always reported as simultaneous and with cell type eNone, through the
				// two-argument helper.
				fireOnDataConnected(EDataConType.eWiFi, true);
				return res;
			}
			
			@Override protected void updateNetworkParams() {
				getLocalIpAddress(this);
			}
			
			@Override public void onDisconnected() { changeState(EStates.eTransition); }
			/**
			 * A repeated WiFi event while already on WiFi compares SSID and address, so a roam or
			 * a new lease is reported without leaving this state.
			 */
			@Override
			public void onConnectedWifi() {
				if (mWifiManager != null) {
					WifiInfo info = mWifiManager.getConnectionInfo();
					if (info != null && info.getSSID() != null) {
							// A changed SSID always counts as a new network, whatever the address.
							if (!mSsid.equals(info.getSSID())) { //the network has changed!
								Log.i("ConnectivityController",getClass().getSimpleName()+": network changed from:  "+mSsid+" to: "+info.getSSID()+", IP address is: "+getFormatedIPAddress(info.getIpAddress()));
								mSsid = info.getSSID();
			            		
			            		getLocalIpAddress(this); //refresh mIpAddr
			            		
			            		fireOnDataConnected(EDataConType.eWiFi, true); //fire that network interface has changed!
							} else { //we are connected to the same network, check if the ip address has changed
								// Same SSID with a different address also counts as a new
								// connection; the WifiInfo address is formatted so it can be
								// compared with the stored text.
								if (!mIpAddr.equals(getFormatedIPAddress(info.getIpAddress())) ) { //the ip address has changed!
									Log.i("ConnectivityController",getClass().getSimpleName()+": IP address of the WiFi connection changed to:  "+getFormatedIPAddress(info.getIpAddress()));
									
									getLocalIpAddress(this); //refresh mIpAddr
				            		
				            		fireOnDataConnected(EDataConType.eWiFi, true); //fire that network interface has changed!
								} else {
									Log.i("ConnectivityController",getClass().getSimpleName()+": connected to the same network with same IP address.");									
								}

							}
					} else {
							// Without usable WifiInfo the change cannot be checked, so the
							// connection is reported again to be safe for observers.
							Log.w("ConnectivityController",getClass().getSimpleName()+": cannot get valid WifiInfo.");
							
							fireOnDataConnected(EDataConType.eWiFi, true);
					}
				} else {
					Log.w("ConnectivityController",getClass().getSimpleName()+": mWifiManager is null.");
					
					fireOnDataConnected(EDataConType.eWiFi, true);
				}
			}
			@Override public void onPowerOff() { changeState(EStates.eTransition); }
		}
	
	// ---------- Suspended State -----------------------			
	class StateSuspended extends BaseConnectivityState {
		/**
		 * Address stored on entry through the string overload; it stays null when entered through
		 * onEnter(boolean).
		 */
		String mIpAddr;
		
		@Override
		public boolean	onEnter(boolean fSameCon) {
			super.onEnter();
			fireOnDataSuspended(true);
			return true;
		}					
		
		@Override
		public boolean	onEnter(String ipAddr) {
			super.onEnter();
			mIpAddr = ipAddr;
			fireOnDataSuspended(true);
			return true;
		}		
		
		@Override
		public void onCell(ECellType subType) {
			// A resume counts as the same connection only if the current address equals the one
			// stored when the state was entered.
			boolean sameConn = false;
			Log.i("ConnectivityController",getClass().getSimpleName()+".onCell: IP address is: "+getLocalIpAddress(null) );
			
			String ipAddr = getLocalIpAddress(null);
			if (ipAddr != null) {
				if (ipAddr.equals(mIpAddr)) {sameConn = true; }
			}
				
			switch(subType) {
			case e2G:   changeState(EStates.eConnected2G, sameConn); break;
			case e2_5G: changeState(EStates.eConnected2_5G, sameConn); break;
			case e3G:   changeState(EStates.eConnected3G, sameConn); break;
			case e3_5G: changeState(EStates.eConnected3_5G, sameConn); break;
			case e4G:   changeState(EStates.eConnected4G, sameConn); break;
			case e1RxTT:changeState(EStates.eConnected1RxTT, sameConn);break;
			case eCdma:	changeState(EStates.eConnectedCDMA, sameConn);break;
			case eEvDo0:changeState(EStates.eConnectedEvDo0, sameConn);break;
			case eEvDoA:changeState(EStates.eConnectedEvDoA, sameConn);break;
			default: break;
			}
			
			// Runs after changeState, so the new connected state has already been entered without
			// a data-connected notification before the suspension is cleared.
			if (sameConn) { fireOnDataSuspended(false); } //turn off suspended state
		}	
		@Override public void onPowerOff() { changeState(EStates.eDisconnected); }
		@Override public void onConnectedWifi() {	changeState(EStates.eConnectedWiFi); }		
	}

	// ---------- Transition State -----------------------			
	class StateTransition extends BaseConnectivityState {
		/**
		 * Time handed to CreateTimer; if no connection arrives before it expires, onTimeout moves
		 * the controller to disconnected.
		 */
		final int MAX_CELL_TRANISITION = 3000;
		
		Timer _timer;

		@Override
		public boolean	onEnter(boolean fSameCon) {
			// Observers hear of the disconnection at once, while the timer leaves room for a quick
			// reconnection.
			if (!super.onEnter(fSameCon)) return false;
			
			_timer = CreateTimer (getClass().getSimpleName(), MAX_CELL_TRANISITION);
			fireOnDataDisconnected();
			return true;
		}
		/**
		 * The _alive check keeps a timer that fires after this state has been left from forcing a
		 * disconnect.
		 */
		@Override public void onTimeout() 		 		{ if (_alive) onDisconnected(); 	}		
		@Override public void onDisconnected()  		{ changeState(EStates.eDisconnected);	}
		/**
		 * Cell events from the handler and from telephony both go to onCell, so either can end the
		 * transition.
		 */
		@Override public void onConnectedCell(ECellType subType) { onCell(subType); }
		@Override public void onConnectedWifi()		 	{ changeState(EStates.eConnectedWiFi); 	}
		@Override public void onPowerOff() 		 		{ changeState(EStates.eDisconnected);	}
		
		@Override
		public void onCell(ECellType subType) {
			switch(subType) {
			case e2G:   changeState(EStates.eConnected2G);   break;
			case e2_5G: changeState(EStates.eConnected2_5G); break;
			case e3G:   changeState(EStates.eConnected3G);   break;
			case e3_5G: changeState(EStates.eConnected3_5G); break;
			case e4G:   changeState(EStates.eConnected4G);   break;
			case e1RxTT:changeState(EStates.eConnected1RxTT); break;
			case eCdma:	changeState(EStates.eConnectedCDMA); break;
			case eEvDo0:changeState(EStates.eConnectedEvDo0);break;
			case eEvDoA:changeState(EStates.eConnectedEvDoA);break;						
			default:	break;
			}			
		}
	}		
	
	//=============================================
	
	//communication: Model -> Observer (Controller)
	void fireOnDataConnected(final EDataConType conType, final boolean simultan) {
		// Used for WiFi, so the cell type is fixed at eNone.
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver a_observer) {
					a_observer.onDataConnected(conType, ECellType.eNone, simultan);
			}});
	}
	
	//communication: Model -> Observer (Controller)
	void fireOnDataConnected(final EDataConType conType, final ECellType cellType, final boolean simultan) {
		// Sends the cell type chosen by the mobile state along with the connection type and the
		// simultaneous flag.
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver a_observer) {
					a_observer.onDataConnected(conType, cellType, simultan);
			}});
	}

	//communication: Model -> Observer (Controller)
	void fireOnDataDisconnected () {
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver a_observer) {
				a_observer.onDataDisconnected_();
			}});			
	}
	
	//communication: Model -> Observer (Controller)
	void fireOnDataSuspended (final boolean onOff) {
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver a_observer) {
				a_observer.onDataSuspended(onOff);
			}});		
	}		
	
	//communication: Model -> Observer (Controller)
	void fireOnCellModeChanged (final boolean cellType) {
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver a_observer) {
				a_observer.onCellModeChanged(cellType);
			}});		
	}
	

	//communication: Model -> Observer (Controller)
	void fireOnServiceStatusChanged(final EServiceState status) {
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver a_observer) {
				a_observer.onServiceStatusChanged(status);
			}});			
	}
	
	// ---------- Observer ----------------
	@Override
	public IObservable <IConnectivityCtrlObserver> getObservable()
	{
		// The controller is its own observable; observer calls go to the delegate.
		return this;
	}

	@Override
	public void attachObserver(IConnectivityCtrlObserver a_observer) {
		m_observableAdapter.attachObserver(a_observer);		
	}

	@Override
	public void detachObserver(IConnectivityCtrlObserver a_observer) {
		m_observableAdapter.detachObserver(a_observer);
	}
    
	/**
	 * Each fireOn* helper ends here, and the delegate runs the given action for the attached
	 * observers.
	 */
	public void	notifyObserver(INotificationAction <IConnectivityCtrlObserver> a_action){
		m_observableAdapter.notifyObserver(a_action);
	}

};
