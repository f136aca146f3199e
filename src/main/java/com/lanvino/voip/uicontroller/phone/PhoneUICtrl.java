/*
 * Sits between the phone controller and the phone screens. The constructor attaches it as an
 * observer to the phone, network, connectivity, call-settings and accounts UI controllers. Their
 * callbacks are turned into a UI-level phone state kept in mState and passed on to this
 * controller's own IPhoneUIObserver list through notifyObserver. Most user actions (dialing, hold,
 * transfer, recording, audio routing) go straight to the phone controller's events interface; the
 * dialing methods first check the confirm-dialing setting. It also owns an Android screen wake
 * lock and a keyguard lock, and decides from the connection type and account settings whether VoIP
 * calls may run over Wi-Fi or cell data.
 */
package com.lanvino.voip.uicontroller.phone;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Controller to handle dialing and initiate calls.
 */

public class PhoneUICtrl
		extends SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState>
		implements IConnectivityCtrlObserver, INetworkCtrlObserver, IPhoneCtrlObserver, IUIBaseType.Phone, IAccountsUiCtrlObserver, IPhoneUIEvents, ISettingsUiObserver {

	private static final String LOG_TAG = "PhoneUICtrl";

	/**
	 * Events interface of the phone controller; nearly every public action here delegates to it.
	 */
	private IPhoneCtrlEvents mPhoneController;
	private IController mController;
	private IUIController mUiCtrl;
	private Context mContext;
	/**
	 * Single wake lock shared by OnPowerManagerActivate and changeWakeLockToBright; after
	 * changeWakeLockToBright(true) it holds a bright lock despite the field name. It is created
	 * non-reference-counted, so one release frees it however many times it was acquired.
	 */
	private PowerManager.WakeLock mWakeLockDim;
	/**
	 * Becomes true only in OnKeyguardDisable when the keyguard was restricting input, and
	 * OnKeyguardEnable re-enables the keyguard only when it is true.
	 */
	private boolean mManageKeyguard = false;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * Remembers whether observers were last told the network is poor, so OnPoorNetworkQuality
	 * notifies only on a change between poor and good.
	 */
	private boolean mPoorNetworkIndicatorShown = false;
	private IAccountsCtrlActions mAccountCtrl;
	/**
	 * Set by pushToVoIP when a grab call is attempted, cleared by callGrabber and when the UI
	 * state becomes eCallEnded; isPushedToVoip reports it.
	 */
	private boolean mPushedToVoIP = false; 

	private ISettingsUiCtrlActions mSettingsUiCtrl;

	/**
	 * Only stored and returned by this class, for other UI code to read.
	 */
	private boolean mbDestroyMainActIfUserMissesCall = false;
	/**
	 * With videoCallId, records that a video call screen was replaced by an incoming-call screen,
	 * so OnPhoneStateChanged can return to eInCallVideo later; videoCallId is -1 when nothing is
	 * recorded.
	 */
	private boolean restoreIncallVideoState = false;
	private int videoCallId = -1;
	
	/**
	 * Wires this controller into the controllers it listens to; onUiCtrlShutDown detaches from the
	 * same observables, so an attach added here needs a matching detach there.
	 */
	public PhoneUICtrl(IUIController aUIController, IController aController) {
		Log.d(LOG_TAG, "PhoneUICtrl Constructor");
    	mController = aController;
    	mUiCtrl = aUIController;   	
    	mContext = mUiCtrl.getContext();
    	mPhoneController = aController.getPhoneCtrl().getEvents();
    	mController.getPhoneCtrl().getObservable().attachObserver(this);
    	mController.getNetworkCtrl().getObservable().attachObserver(this);
    	mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().attachObserver(this);
 
        mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
        // Only changes in the CallSettings group are delivered to onSettingsChanged.
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.CallSettings});


    	// Starting UI state until the first phone callback arrives.
    	mState = EPhoneUIState.eIdle;

    	Log.d(LOG_TAG, "PhoneUICtrl Constructor calling setTBC");

    	// On a new instance the field is still null, so the keyguard manager and the named
    	// keyguard lock are always obtained here.
    	if (mKeyguardManager == null) {
    	 	mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
    	    mKeyguardLock = mKeyguardManager.newKeyguardLock("com.lanvino.voip.uicontroller.phone.inCallKeyguard");
    	}
    	
		Log.d(LOG_TAG,"PhoneUICtrl Constructor complete");
	
		// mAccountCtrl is what getAccount and dialCSNumber use; some other methods fetch the
		// accounts events again from mController instead.
		mAccountCtrl = mController.getAccountsCtrl().getEvents();
		mUiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
 }

  	@Override
	public IPhoneUIEvents getUICtrlEvents() {
		return this;
	}
    
	/**
	 * Shutdown of Ui Controller.
	 * 
	 * Release all of controllers resources and unregister from all events
	 */
	@Override
    public void onUiCtrlShutDown() {
		// After this runs mSettingsUiCtrl is null, so call, callVideo, isIncomingVoIPAvailable and
		// pushToVoIP must not be invoked after shutdown; only callGrabber checks for it.
		Log.d(LOG_TAG, "onUiShutdown()");
	    mUiCtrl.getAccountsUICBase().getObservable().detachObserver(this);

    	mController.getPhoneCtrl().getObservable().detachObserver(this);
    	mController.getNetworkCtrl().getObservable().detachObserver(this);
    	mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().detachObserver(this);
    	mSettingsUiCtrl.detachObserver(this);
    	mSettingsUiCtrl = null;
        // Observers hear of the shutdown last, after every detach has been done.
        fireOnShutdown();
	 }

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
		Log.d(LOG_TAG,"onRCShuttingDown()");
	}


	
	/**
	 * Posts the text as a normal phone-category status message; nothing happens when the status
	 * bar UI controller is not available.
	 */
	public void OnDisplayMessage(String aMessage){
		IStBarUICtrlEvents lStBarUICtrl = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
		if(lStBarUICtrl != null) {
			lStBarUICtrl.sendNewStatusMsg(aMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
	}
	
	public void OnDisplayMessage(String aMessage, ICallStateObserver.EMessageFormatHint aeMessageFromatHint){
		IStBarUICtrlEvents lStBarUICtrl = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
		if(lStBarUICtrl != null) {
			// A toast hint becomes a status message and a dialog hint becomes an error message;
			// any other hint drops the message.
			switch(aeMessageFromatHint){
				case MSG_FORM_TOAST:
					lStBarUICtrl.sendNewStatusMsg(aMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					break;
				case MSG_FORM_DIALOG:
					lStBarUICtrl.sendNewErrorMsg(aMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Only these five phone states map to a UI state, and any other value yields null;
	 * eInCallVideo and eInCallAdd are never produced here and are set only by the video and
	 * add-call methods.
	 */
	private EPhoneUIState mapStateToUiState(IPhoneCtrlEvents.EPhoneState phoneState){
		EPhoneUIState uiState = null;
		switch(phoneState){
			case eIdle:
				uiState = EPhoneUIState.eIdle;
				break;
			case eInCall:
				uiState =  EPhoneUIState.eInCall;
				break;
			case eIncomingVoipCall:
				uiState =  EPhoneUIState.eIncomingVoipCall;
				break;
			case eRinging:
				uiState =  EPhoneUIState.eRinging;
				break;
			case eCallEnded:
				uiState =  EPhoneUIState.eCallEnded;
				break;
			default:
				break;
		}
		return uiState;
	}
	
	/**
	 * Maps the new phone state to a UI state, then adjusts it for video calls. It notifies
	 * observers, resets per-call flags, and finally runs the deregistration check when a call has
	 * ended.
	 */
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState){
		EPhoneUIState oldState = mState;
		// Compares the phone state behind the current UI state, so a UI state whose getPhoneState
		// already equals the new state is kept as is instead of being remapped.
		if(mState.getPhoneState() != aNewPhoneState)	
			mState = mapStateToUiState(aNewPhoneState);

		// When several calls are confirmed, the last one in the list becomes activeCallId.
		int activeCallId = -1;
		for(CallData cdata : getCallListCopy()){
			if(cdata.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED){
				activeCallId = cdata.getCallId();
			}
		}
		// Example: video runs on confirmed call 3 and an incoming call arrives, so the flag is set
		// and videoCallId becomes 3. When a later eInCall report finds call 3 still confirmed, the
		// branch below restores eInCallVideo and clears both values.
		if(oldState == EPhoneUIState.eInCallVideo && 
				(mState == EPhoneUIState.eIncomingVoipCall)){
			if(activeCallId != -1){
				restoreIncallVideoState = true;
				videoCallId = activeCallId;
			}
		}else if(mState == EPhoneUIState.eInCall && restoreIncallVideoState && 
				activeCallId != -1 && activeCallId == videoCallId){
			mState = EPhoneUIState.eInCallVideo;
			restoreIncallVideoState = false;
			videoCallId = -1;
		}
		
		fireOnPhoneStateChanged(mState);

		// Clearing the flag at call boundaries makes the next poor-quality report notify observers
		// again.
		if(mState == EPhoneUIState.eCallEnded || mState == EPhoneUIState.eInCall || mState == EPhoneUIState.eInCallVideo) {
			mPoorNetworkIndicatorShown = false;
		}

		if(mState == EPhoneUIState.eCallEnded) {
			mPushedToVoIP = false;
		}
		// After a video call ends with two calls listed, the call that is not disconnected
		// (calls[1] if calls[0] is disconnected, else calls[0]) decides. If it is not on hold, the
		// state goes back to eInCallVideo. Observers were already told eCallEnded above and are
		// not told of this change.
		if(oldState == EPhoneUIState.eInCallVideo && mState == EPhoneUIState.eCallEnded){
			ArrayList<CallData> calls = getCallListCopy();
			if(calls.size() == 2){
				CallData unansweredCall = (calls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) ? calls.get(1) : calls.get(0);
				if(!unansweredCall.getOnHold())
					mState = EPhoneUIState.eInCallVideo;
			}
		}
		// Checked against the possibly corrected state, so regeventLogout runs only when the call
		// really ended; this is how a logout deferred during a call gets done.
		if(mState == EPhoneUIState.eCallEnded)
			regeventLogout();
	}


	public EPhoneUIState getPhoneUIState(){
		return mState;
	}
	
	/**
	 * Picks the screen from the call's last video event, then notifies observers with the call
	 * data. IncomingVideo shows video unless it is already shown, VideoStopped removes it only
	 * when shown, and VideoStarted shows it only for a call that is not in a conference.
	 */
	public void OnCallVideoStateChanged(CallData callData) {
		Log.d(LOG_TAG, "OnCallVideoStateChanged old event = " + callData.getVideoData().getLastEvent() + " mState = " + mState);
		if(callData.getVideoData().getLastEvent() == CallData.EVideoEvent.IncomingVideo){
			if(mState != EPhoneUIState.eInCallVideo){
				showVideoInCall();
			}
		}else if(callData.getVideoData().getLastEvent() == CallData.EVideoEvent.VideoStopped){
			if(mState == EPhoneUIState.eInCallVideo)
				removeVideoInCall();
		}
		// Checked separately from the chain above, but it cannot match the same event as either
		// branch there.
		if(callData.getVideoData().getLastEvent() == CallData.EVideoEvent.VideoStarted && 
				!callData.getInConference() && mState != EPhoneUIState.eInCallVideo){
			showVideoInCall();
		}
		fireOnCallVideoStateChanged(callData);
	}
	
	public void OnPktLossInfo(int aLossRatio) {
		fireOnPktLossInfo(aLossRatio);
	}

	/**
	 * Example: poor, poor, good notifies true once and then false once; repeated reports of the
	 * same quality are dropped.
	 */
	public void OnPoorNetworkQuality(boolean poor) {
		if( (!mPoorNetworkIndicatorShown) && poor) {
			fireOnPoorNetworkQuality(true);
			mPoorNetworkIndicatorShown = true;
		}
		else if( mPoorNetworkIndicatorShown && (!poor) ) {
			fireOnPoorNetworkQuality(false);
			mPoorNetworkIndicatorShown = false;
		}
	}
	
	public void OnNewCommLog(ICommLog aCommLog){
		fireOnNewCommLog(aCommLog);
	}
	
	public void OnMissedCall(){
	}
	
	public void OnGoodQualityProven(){
		fireOnGoodQualityProven();
	}
	
	
	/**
	 * The dim lock with ON_AFTER_RELEASE is created only once. If changeWakeLockToBright left a
	 * bright lock in the field, that lock is reused as it is.
	 */
	public void OnPowerManagerActivate() {
        PowerManager lPowerManager = (PowerManager) mContext.getSystemService( Context.POWER_SERVICE);
        if(mWakeLockDim == null){
        	mWakeLockDim = lPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK| 
        			PowerManager.ON_AFTER_RELEASE, "com.lanvino.voip.uicontroller.phone");
		    mWakeLockDim.setReferenceCounted(false);
        }
		// Acquired without a timeout; the lock stays held until OnPowerManagerDeactivate or
		// changeWakeLockToBright releases it.
		if (!mWakeLockDim.isHeld())
        {
			Log.d(LOG_TAG, "Acquiring in-call wakelock");
			mWakeLockDim.acquire();
        }
	}
	
	public void OnPowerManagerDeactivate() {
		// The lock object is kept after release so OnPowerManagerActivate can acquire it again.
		if((mWakeLockDim != null) && mWakeLockDim.isHeld()) {
			Log.d(LOG_TAG, "Releasing in-call wakelock");
            mWakeLockDim.release();
		}
	}
	
	public void OnKeyguardEnable(){
		Log.d(LOG_TAG, "OnKeyguardEnable()");
		// Re-enables only a keyguard that this controller disabled, as recorded by
		// mManageKeyguard.
		if(mKeyguardLock != null && mManageKeyguard) {			
			Log.d(LOG_TAG, "Releasing keyguard lock - disconected");
			mKeyguardLock.reenableKeyguard();			
		}
	}
	
	public void OnKeyguardDisable(){
		Log.d(LOG_TAG, "OnKeyguardDisable()");
		// Acts only while the keyguard restricts input. mManageKeyguard is set before
		// disableKeyguard, so it stays true even when that call throws and the exception is only
		// logged.
		if(mKeyguardManager.inKeyguardRestrictedInputMode() && mKeyguardLock != null) {			
			Log.d(LOG_TAG, "Disabling keyguard lock");
			mManageKeyguard = true;
			try {
				mKeyguardLock.disableKeyguard();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception", e);
			}
		}
	}

	public void OnBringGuiToForegroundDueToIncomingCall() {
        Log.d(LOG_TAG, "#3# OnBringGuiToForegroundDueToIncomingCall()");
        // The action string tells the main activity it is coming to the front for an incoming
        // call.
        mUiCtrl.bringMainActivityToForeground("INTENT_ACTION_INCOMING_CALL");
	}	
	
	public void OnManualHandoff(boolean cellMode) {
		Log.d(LOG_TAG, "OnManualHandoff(" + (cellMode ? "true" : "false") + ")");
		// Whatever cellMode is (it is only logged), the UI returns to idle and observers are
		// notified.
		switchToState(EPhoneUIState.eIdle);
	}
	

	/* IPhoneUIEvents interface methods */

	public ArrayList<CallData> getCallListCopy(){
		// Callers here index the returned list at 0 and 1 and iterate it, so each call makes a
		// fresh request to the phone controller.
		return mPhoneController.getCallListCopy();
	}
	
	public int getCallCount(){
		return mPhoneController.getCallCount();
	}
	
	public int getOngoingCallCount(){
		return mPhoneController.getOngoingCallCount();
	}
	
	/**
	 * Releases and drops a held lock so a new one can be made at the requested brightness, then
	 * creates and acquires a bright or dim lock. A lock that exists but is not held is kept, and
	 * it is reacquired at whatever level it was created with.
	 */
	public void changeWakeLockToBright(boolean toBright){
		if((mWakeLockDim != null) && mWakeLockDim.isHeld()) {
			Log.d(LOG_TAG, "Releasing dim wakelock to reset");
            mWakeLockDim.release();
            mWakeLockDim = null;
		}
		if(toBright){
	        PowerManager powerManager = (PowerManager) mContext.getSystemService( Context.POWER_SERVICE);
	        if(mWakeLockDim == null){
		        mWakeLockDim = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
		        		| PowerManager.ON_AFTER_RELEASE, "com.lanvino.voip.uicontroller.phone");
		        // Non-reference-counted like the lock made in OnPowerManagerActivate, so a single
		        // release in either deactivate path frees it.
		        mWakeLockDim.setReferenceCounted(false);
	        }
			if (!mWakeLockDim.isHeld())
	        {
				Log.d(LOG_TAG, "Acquiring in-call wakelock (bright)");
				mWakeLockDim.acquire();
	        }
		}
		else{
	        PowerManager powerManager = (PowerManager) mContext.getSystemService( Context.POWER_SERVICE);
	        if(mWakeLockDim == null){
		        mWakeLockDim = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "com.lanvino.voip.uicontroller.phone");
		        mWakeLockDim.setReferenceCounted(false);
	        }
			if (!mWakeLockDim.isHeld())
	        {
				Log.d(LOG_TAG, "Acquiring in-call (dim) wakelock");
				mWakeLockDim.acquire();
	        }
		}
	}
	
    public void idle(int aCallId) {
        mPhoneController.idle(aCallId);
    }

	public CallData getLastCall(){
		return mPhoneController.getLastCall();
	}
	
	/**
	 * With FeatureConfirmDialing on, no call is placed: the number goes to observers to fill a
	 * dial field, and true is returned. Otherwise the phone controller's result is returned.
	 */
	public boolean call(String aContact, final String aNickname) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing))
		{
			fireOnSetPhoneNumber(aContact);
			result = true;
		}
		else
		{
			result = mPhoneController.call(aContact, aNickname);
		}
		return result;
	}

	/**
	 * Same confirm-dialing rule as call; only the path that places the call differs.
	 */
	public boolean callVideo(String aContact, final String aNickname) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing))
		{
			fireOnSetPhoneNumber(aContact);
			result = true;
		}
		else
		{
			result = mPhoneController.callVideo(aContact, aNickname); 
		}
		return result;
	}

	/**
	 * Same confirm-dialing rule, passing the contact display name through when the call is placed.
	 */
	public boolean callVideo(String aContact, final String aNickname, String aContactDisplayName) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aContact);
			result = true;
		}
		else {
			result = mPhoneController.callVideo(aContact, aNickname, aContactDisplayName); 
		}
		return result;
	}
	
	/**
	 * Same confirm-dialing rule as the other call variants.
	 */
	public boolean call(String aContact, final String aNickname, String aContactDisplayName) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aContact);
			result = true;
		}
		else {
			result = mPhoneController.call(aContact, aNickname, aContactDisplayName);
		}
		return result;
	}
	
	public void startTimerForPriDialer() {
		mPhoneController.startTimerForPriDialer();
	}

	public boolean callFromDialer(String aContact, final String aNickname) {
		// Places the call directly, without the confirm-dialing check that call applies.
		return mPhoneController.call(aContact, aNickname);
	}
	
	public boolean prefixCall(String aContact, final String aNickname, String aContactDisplayName) {
		return mPhoneController.prefixCall(aContact, aNickname, aContactDisplayName);
	}

    public void incomingVoipCallAccepted(int aCallId) throws Throwable {
        mPhoneController.incomingVoipCallAccepted(aCallId);
    }
    
    public void incomingVoipCallDeclined(int aCallId) throws Throwable {
        mPhoneController.incomingVoipCallDeclined(aCallId);
    }	

    public int hangup(int aCallId) {
        return mPhoneController.hangup(aCallId);
    }

    public boolean hangupAll() {
        return mPhoneController.hangupAll();
    }

    public boolean hold(int aCallId) {
        return mPhoneController.hold(aCallId);
    }

    public boolean resume(int aCallId) {
        return mPhoneController.resume(aCallId);
    }

    public void swap() {
        mPhoneController.swap();
    }

    public void transfer(int aCallId, String aSipUri, String aNickname) {
        mPhoneController.transfer(aCallId, aSipUri, aNickname);
    }
    
    public void transferReplace(int aCallId1, int aCallId2) {
        mPhoneController.transferReplace(aCallId1, aCallId2);
    }
    
    public void conference(int aCallId1, int aCallId2) {
        mPhoneController.conference(aCallId1, aCallId2);
    }

    public void splitConference(int aCallId1, int aCallId2) {
        mPhoneController.splitConference(aCallId1, aCallId2);
    }

    public void sendDtmf(int aCallId, String aDigits) {
    	mPhoneController.sendDtmf(aCallId, aDigits);
    }
    
	public String callVoiceMail(String aNickname)
	{
		return mPhoneController.callVoiceMail(aNickname);
	}

	public String getVoiceMailNumber(String aNickname)
	{
		return mPhoneController.getVoiceMailNumber(aNickname);
	}

	public String getLastCalled() {
		return mPhoneController.getLastCalled();
	}
	
	public void resetPhoneUIState(EPhoneUIState aNewState){
		// Sets the UI state and the phone controller's state together but does not notify
		// observers; switchToState is the method that notifies.
		mState = aNewState;
		mPhoneController.resetPhoneState(aNewState.getPhoneState());
	}

	public boolean isNativeCallInProgress(){		
		return mPhoneController.isNativeCallInProgress();
	}

	public BriaError getLastError(){
		return mPhoneController.getLastError();
	}
	
	public void setMicrophoneMute(boolean aOnOff){
		mPhoneController.setMicrophoneMute(aOnOff);
	}
	
	public boolean isMicrophoneMuted(){
		return mPhoneController.isMicrophoneMuted();
	}	

	public void changeVolume(float aRatio){
		mPhoneController.changeVolume(aRatio);
	}

	public void startCallRecording(int callId) {
		mPhoneController.startCallRecording(callId);
	}

	public void stopCallRecording(int callId) {
		mPhoneController.stopCallRecording(callId);
	}
	
	public boolean isCallRecordingActive(int callId) {
		return mPhoneController.isCallRecordingActive(callId);
	}
	
	public boolean isCallRecordingActive() {
		return mPhoneController.isCallRecordingActive();
	}

	public boolean isCallRecordingPaused() {
		return mPhoneController.isCallRecordingPaused();
	}

	public int getCurrentMicrophoneLevelDb() {		
		return mPhoneController.getCurrentMicrophoneLevelDb();
	}
	
	public int getCurrentSpeakerLevelDb() {		
		return mPhoneController.getCurrentSpeakerLevelDb();
	}
	
	public int getGenbandSpecificCallCode(){
		return mPhoneController.getGenbandSpecificCallCode();
	}
	
	
	public void showAddInCall() {
		Log.d(LOG_TAG, "ShowAddInCall");
		// The call in progress waits on hold while the user dials the next one; the add-call
		// screen resumes it when no number is entered, and the two-call screens expect one held.
		for (CallData call : getCallListCopy()) {
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && !call.getOnHold()) {
				mPhoneController.hold(call.getCallId());
			}
		}
		// Like the other show/remove methods, this changes the state without notifying observers;
		// the phone controller gets the phone state behind eInCallAdd.
		mState = EPhoneUIState.eInCallAdd;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCallAdd.getPhoneState());
	}

	public void removeAddInCall() {
		Log.d(LOG_TAG, "removeAddInCall");
		// Returns to eInCall without resuming the calls that showAddInCall put on hold.
		mState = EPhoneUIState.eInCall;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCall.getPhoneState());
	}
	
	public boolean isWiredHeadsetOn(){
		return mPhoneController.isWiredHeadsetOn();
	}

    public boolean isAudioOutBT() {
        // True only while the current output is Bluetooth; any other output, including a wired
        // headset, gives false.
        return mPhoneController.getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth;
    }

	public boolean isHeadsetPlugged() {
		return mPhoneController.getWiredHeadsetIsPlugged();
	}
	
	public void OnWiredHeadsetStateChanged(boolean newState){ 
		fireOnWiredHeadsetStateChanged(newState);
	}
	
	/**
	 * Switches to the video call screen unless a second call is still unanswered. In that case the
	 * incoming screen is kept, and the pending call's id is recorded so OnPhoneStateChanged can
	 * restore video once that call is the confirmed one in eInCall.
	 */
	public void showVideoInCall() {
		Log.d(LOG_TAG, "showVideoInCall");
		ArrayList<CallData> calls = getCallListCopy();
		if(calls.size() == 2){
			CallData call1 = calls.get(0);
			CallData call2 = calls.get(1);
			// A call counts as unanswered when its direction is 1 and its state is INCOMING or
			// EARLY. Example: [A confirmed, B direction 1 EARLY] keeps eIncomingVoipCall and
			// records B.
			if((call1.getDirection() == 1 && 
					(call1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || call1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)) ||
					call2.getDirection() == 1 && 
					 (call2.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || call2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)){
				Log.d(LOG_TAG, "The other call is not answered yet.");
				mState = EPhoneUIState.eIncomingVoipCall;
				restoreIncallVideoState = true;
				// When both calls qualify, the first in the list is recorded.
				videoCallId = (call1.getDirection() == 1 && 
						(call1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || call1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)) ?
						call1.getCallId() : call2.getCallId();
				mPhoneController.resetPhoneState(EPhoneUIState.eIncomingVoipCall.getPhoneState());
				return;
			}
		}
		mState = EPhoneUIState.eInCallVideo;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCallVideo.getPhoneState());		
	}

	public void removeVideoInCall() {
		Log.d(LOG_TAG, "removeVideoInCall");
		ArrayList<CallData> calls = getCallListCopy();
		// With exactly one call in INCOMING or EARLY state (no direction check here), the incoming
		// screen is shown; every other case, including no calls, goes to eInCall.
		if(calls.size() == 1 && 
				(calls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || calls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)){
			Log.d(LOG_TAG, "Remaining call is not answered yet.");
			mState = EPhoneUIState.eIncomingVoipCall;
			mPhoneController.resetPhoneState(EPhoneUIState.eIncomingVoipCall.getPhoneState());
		}else{
			mState = EPhoneUIState.eInCall;
			mPhoneController.resetPhoneState(EPhoneUIState.eInCall.getPhoneState());
		}
	}

	/**
	 * The only state setter here that notifies observers; unlike resetPhoneUIState, it leaves the
	 * phone controller's state untouched.
	 */
	public void switchToState(EPhoneUIState state){
		Log.d(LOG_TAG, "switch to " + state.toString() + " state.");
		mState = state;
		fireOnPhoneStateChanged(mState);
	}
	
	/**
	 * Returns null when no network controller is available; every caller treats null as having no
	 * usable data connection.
	 */
	private EConnType getConnectionStatus()
	{
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = 
			mController.getNetworkCtrl();
		if(networkCtrl == null)
		{
			Log.e(LOG_TAG, "NetworkController not available!");
			return null;
		}

		INetworkCtrlEvents networkEvntsAks = null;
		networkEvntsAks = networkCtrl.getEvents();			
		
		return (networkEvntsAks.getConnectionStatus());
	}	

	private boolean isDataConnectionAvailable()
	{
		// Only Wifi, CellHighSpeed and CellLowSpeed count; any other type, or null, gives false.
		EConnType con_type = getConnectionStatus();
		
		return((con_type != null) ?
				((con_type.equals(EConnType.Wifi)) | 
				 (con_type.equals(EConnType.CellHighSpeed)) | 
				 (con_type.equals(EConnType.CellLowSpeed)))
				 :
				 false);
	}
	
	/**
	 * Outgoing VoIP is always allowed on Wi-Fi. On cell data the primary account must allow both
	 * 3G use and VoIP calls, and without a primary account both flags stay false. Any other
	 * connection type, or null, gives false.
	 */
	public boolean isVoIPOutgoingCallAvailable(){
		boolean result = true;
		
		EConnType con_type = getConnectionStatus();
		
		if (con_type != null)
		{
			Log.d(LOG_TAG, "Connection type is " + con_type.toString ());
			if (con_type.equals (EConnType.Wifi)) return result;
			
			if ( (con_type.equals(EConnType.CellHighSpeed)) || 
				 (con_type.equals(EConnType.CellLowSpeed)) )
			{
				boolean allow3G = false;
				boolean allowVoIP = false;
				IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
				Account primAcc = accCtrl.getPrimaryAccount();
				if (primAcc != null)
				{
					allow3G = primAcc.getAllow3gCallAcc();
					allowVoIP = primAcc.getAllowVoipCallAcc();
					Log.d(LOG_TAG, "Primary account " + primAcc.getAccountName());
				}
				else
				{
					Log.w(LOG_TAG, "Primary Account is null");
				}
				
				if (allow3G && allowVoIP)
					return result;
				return false;
			}		
		}
		else
		{
			Log.e(LOG_TAG, "con_type is null.");
		}
		return false;
	}

	public boolean isAnyOutgoingCallPermitted(){
		// Delegates to isCallModeAvailable.
		return isCallModeAvailable(true);
	}
	
	/**
	 * Wi-Fi always allows an incoming VoIP call. On cell data the global AllowVoipCalls setting
	 * must be on. The account found by aNickname must exist and allow both 3G use and VoIP calls,
	 * and when genbandEnabled() is true the account's calling mode or the phone controller's call
	 * code must also pass.
	 */
	public boolean isIncomingVoIPAvailable(String aNickname)
	{
		boolean result = true;
		
		EConnType con_type = getConnectionStatus();
	
		if (con_type != null)
		{
			if (con_type.equals (EConnType.Wifi))
			{
				Log.d(LOG_TAG, "Incoming VoIP allowed - con_type is WiFi");
				return result;
			}
			
			if ( (con_type.equals (EConnType.CellHighSpeed)) || 
				 (con_type.equals (EConnType.CellLowSpeed)) )
			{
				boolean globalVoipOverCellData = mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);
				if(!globalVoipOverCellData)
				{
					Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for all accounts");
					return false;
				}				
				else
				{
	            	IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
	            	if(accCtrl!=null)
	            	{
	            		if(!TextUtils.isEmpty(aNickname))
	            		{
	                		Account account = accCtrl.getAccount(aNickname);
	                		if(account!=null)
	                		{
	            				boolean allowcall = account.getAllow3gCallAcc();
	            				if(!allowcall)
	            				{
	            					Log.i(LOG_TAG, "VoIP calls not allowed: Using Cell Data network is not allowed for this account");
	            					return false;
	            				}
	            				
	            				if(!account.getAllowVoipCallAcc())
	            				{
	            					Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for this account");
	            					return false;
	            				}

	            				if(mSettingsUiCtrl.genbandEnabled()) //need to check Genband Calling Mode setting.
	            				{
	            					// A calling mode of 1 allows the call; otherwise only call
	            					// code 101 from the phone controller allows it, and any other
	            					// value refuses.
	            					int callingMode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);
	            					if( callingMode == 1 /*VoIP*/)
									{
	    								Log.d(LOG_TAG, "Incoming VoIP allowed - callingMode is VoIP");
	    								return result;
									} 
	            					else if(mPhoneController.getGenbandSpecificCallCode() == 101)
	            					{
	            						Log.i(LOG_TAG, "Incoming VoIP allowed - Genband Click to Call");
	            						return result;
	            					}
	            					else
	            					{
	            						result = false;
	            						Log.i(LOG_TAG, "VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
	            					}
	            				}
	            			}
	            			else
	            			{
	            				Log.e(LOG_TAG, "VoIP calls not allowed: Cannot find account for nickname: " + aNickname);
	            				result = false;
	            			}
	            		}
	            		else
	            		{
	            			Log.e(LOG_TAG, "VoIP calls not allowed: Invalid parameter aNicname");
	            			result = false;
	            		}
	            	}
	            	else
	            	{
	            		Log.e(LOG_TAG, "VoIP calls not allowed: Failed to get reference to AccountsCtrl");	
	            		result = false;
	            	}
				}
			}
			else
			{ 				
				// Any other non-null type allows the call; for example the EConnType.None type
				// that onDataDisconnected reports ends up here and returns true.
				Log.i(LOG_TAG, "Incoming VoIP allowed, since connection type is not determined!");
				Log.i(LOG_TAG, "Invalid connection type: " + con_type.getName());
			}
		}
		else
		{
			Log.i(LOG_TAG, "VoIP calls not allowed: con_type is null ");
			return false;
		}
		return result;
	}
	
	/**
	 * Wi-Fi always passes. On cell data the primary account needs a calling mode above 0 and 3G
	 * use allowed, plus VoIP or the call grabber enabled. Example: mode 2, 3G allowed, VoIP off,
	 * grabber on passes. Without a primary account the mode stays -1 and the result is false.
	 */
	private boolean isCallModeAvailable(boolean anyCall){
		boolean result = true;
		
		EConnType con_type = getConnectionStatus();
		
		if (con_type != null)
		{
			Log.d(LOG_TAG, "Connection type is " + con_type.toString ());
			
			if(con_type.equals(EConnType.Wifi))
			{
				return result;
			}
			
			if ( (con_type.equals(EConnType.CellHighSpeed)) || 
				 (con_type.equals(EConnType.CellLowSpeed)) )
			{
				boolean allow3G = false;
				boolean allowVoIP = false;
				int callingMode = -1;
				boolean enbCallGraber = false;
				
				IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
				Account primAcc = accCtrl.getPrimaryAccount();
				if (primAcc != null)
				{
					allow3G = primAcc.getAllow3gCallAcc();
					allowVoIP = primAcc.getAllowVoipCallAcc();
					callingMode = primAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);
					enbCallGraber = primAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber);
					Log.d(LOG_TAG, "Primary account " + primAcc.getAccountName());
				}
				else
				{
					Log.w(LOG_TAG, "Primary Account is null");
				}
				
				Log.d(LOG_TAG, "3G data  is " + ((allow3G) ? "allowed" : "not allowed") + "!");
				Log.d(LOG_TAG, "Cell Data VoIP calls are " + ((allowVoIP) ? "allowed" : "not allowed") + "!");
				Log.d(LOG_TAG, "callingMode = " + callingMode + ", enbCallGraber=" + (enbCallGraber?"true":"false"));
				
				if (callingMode > 0 && allow3G )
				{
					if (allowVoIP || enbCallGraber)
						return true;
					return false;
				}
				
				return false;
			}
			else
			{
				Log.w(LOG_TAG, "No valid data connection!");
			}
		}
		else
		{
			Log.e(LOG_TAG, "con_type is null!");
		}
		
		return false;
	}

	public boolean isCellServiceAvailable()
	{
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = 
			mController.getNetworkCtrl();
		if(networkCtrl == null)
		{
			Log.e(LOG_TAG, "NetworkController not available!");
			return false;
		}

		INetworkCtrlEvents networkEvntsAks = null;
		networkEvntsAks = networkCtrl.getEvents();			
		
		return (networkEvntsAks.isCellServiceReady());
	}
		
	/**
	 * Returns null on success or an error text. With aVoIP set, a data connection and an account
	 * for aNickname, it dials that account's grab-call SIP URI under a localized display name.
	 * Otherwise it dials the primary account's circuit-switched number natively, and only when
	 * cell service is available.
	 */
	public String callGrabber(String aNickname, boolean aVoIP)
	{
		boolean result = false;
		
		// Cleared at every attempt, so isPushedToVoip reports false after a call-grabber attempt.
		mPushedToVoIP = false;
		
		// Looked up by aNickname, so this is the named account even though the variable name says
		// primary.
		Account primAcc = getAccount(aNickname);
		
		if((aVoIP) && (isDataConnectionAvailable()) && (primAcc != null))
		{			
			
			if(mSettingsUiCtrl == null)
			{
				Log.e(LOG_TAG, "SettingsUiCtrl not available!");
				return "SettingsUiCtrl not available!";
			}
			
			String displayName = mContext.getString(R.string.tCallGrabberItem);

			String grabber_code = primAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
			
			result = mPhoneController.call(grabber_code, aNickname , displayName);
		}
		else
		{		
			if(!isCellServiceAvailable())
			{
				Log.e(LOG_TAG, "Failed to establish callGrabber call!");
				return "Failed to establish callGrabber call!";				
			}
			
			result = dialCSNumber(false);
		}
		// When the call was not placed, the phone controller's last error description is returned,
		// or a generic text when it has none.
		return result ? null : (mPhoneController.getLastError() != null) ?
				mPhoneController.getLastError().getDescription() : "can not place call!";	
	}

	/**
	 * Returns null when the accounts controller is missing, the nickname is null or empty, or no
	 * account matches it.
	 */
	private Account getAccount(String aNickname) {
		
		Account account = null;
		
		if(mAccountCtrl == null)
		{
			Log.e(LOG_TAG, "mAccountCtrl is null.");
		}
		else if(aNickname == null || aNickname.length() <= 0)
		{
			Log.e(LOG_TAG, "Invalid parameter value: aNickname is null or empty.");
		}
		else
		{
			account = mAccountCtrl.getAccount(aNickname);
		}
		
		return account;
	}

	/**
	 * Requires a registered account for aNickname and dials its meet-me conference URI with the
	 * literal suffix QS appended. It returns null on success, otherwise the last error description
	 * or a generic text.
	 */
	public String meetMeConference(String aNickname)
	{
		boolean result = false;
		
		Account primAcc = getAccount(aNickname);
		
		if((primAcc != null) && (primAcc.getAccountStatus().equals(EAccountStatus.Registered)))
		{
			String meetmeUri = primAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
			
			result = mPhoneController.call(meetmeUri + "QS", aNickname);
		}
		else
		{
			Log.d(LOG_TAG, "Can not use  meet-me-conference while account is not registered!");
		}
		
		return result ? null : (mPhoneController.getLastError() != null) ?
				mPhoneController.getLastError().getDescription() : "can not place call!";	
	}
	
	/**
	 * Each failed check only overwrites rStr, so the last failing check's message is the one kept;
	 * none of the checks stop the attempt. The grab call is made whenever a grabber URI is found.
	 */
	public String pushToVoIP(String aNickname)
	{
		String rStr = null;
		boolean result = false;
		boolean isGrabCallEnabled = false;
		
		
		Account primAcc = getAccount(aNickname);
		
		if((primAcc == null) || (!primAcc.getAccountStatus().equals(EAccountStatus.Registered)))
		{
			rStr = "No registered account.";
			Log.w(LOG_TAG, rStr);
		}
		
		
		// When genbandEnabled() is true, both the grab-call flag and the URI come from the
		// account; otherwise they come from the global settings. A missing account then gives
		// false and null.
		if(mSettingsUiCtrl.genbandEnabled())
		{
			isGrabCallEnabled = primAcc != null && primAcc.getBool(EAccSetting.GenbandAccGrabCallEnabled);			
		}
		else
		{			
			isGrabCallEnabled = mSettingsUiCtrl.getBool(ESetting.GrabCallEnabled); 
		}
		
		if(!isGrabCallEnabled)
		{
			rStr = "GrabCall feature is not enabled! Can not grab call.";
			Log.w(LOG_TAG, rStr);
		}
		
				
		
		if(mSettingsUiCtrl.getBool(ESetting.GrabCallRequireNativeCall) && (!mPhoneController.isNativeCallInProgress()))
		{
			rStr = "No cell call is in progress. Can not make pushToVoIP action.";
			Log.w(LOG_TAG, rStr);
		}
		
		if(!isDataConnectionAvailable())
		{
			rStr = "No data connection. Can not make pushToVoIP action.";
			Log.w(LOG_TAG, rStr);
		}
		
		String grabber_code;
		
		if(mSettingsUiCtrl.genbandEnabled())
		{
			grabber_code = primAcc != null ? primAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri) : null;
		}
		else
		{
			grabber_code = mSettingsUiCtrl.getStr(ESetting.GrabCallSipUri);
		}
		
		if(!TextUtils.isEmpty(grabber_code))
		{
			// Set before the attempt and left true even if grabCall fails, until callGrabber or an
			// eCallEnded state clears it.
			mPushedToVoIP = true;
			result = mPhoneController.grabCall(grabber_code, aNickname);
		}
		else
		{
			rStr = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
			Log.e(LOG_TAG, rStr);
		}						
		
		
		// Example: the account is not registered but the URI is set and grabCall succeeds; rStr
		// was set above, yet null is returned because success resets it.
		if(!result)
		{
			if(rStr == null)
			{
				if(mPhoneController.getLastError() != null)
				{
					rStr = mPhoneController.getLastError().getDescription();
				}
				else
				{
					rStr = "can not place call!";
				}
			}			
		}
		else
		{
			rStr = null;
		}
			
		return rStr;
	}

	/**
	 * Dials the primary account's circuit-switched number natively when no native call is running
	 * and that account is registered. True means dialNative was invoked; its outcome is not
	 * checked here.
	 */
	private boolean dialCSNumber(boolean pushToCell)
	{
		boolean dialed = false;
		
		if(mPhoneController.isNativeCallInProgress())
		{
			Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
		}
		else
		{
			Account primAcc = mAccountCtrl.getPrimaryAccount();
			
			
			if((primAcc!=null) && (primAcc.getAccountStatus().equals(EAccountStatus.Registered)) )
			{
				String ccsNumber = primAcc.getStr(EAccSetting.GenbandAccGrabberCSNumber);
				
				Log.i(LOG_TAG, "Calling circuit switched cell number " + ccsNumber );
				
				mPhoneController.dialNative(ccsNumber, pushToCell);
				dialed = true;		
			}
			else
			{
				Log.w(LOG_TAG, "Can not complete dialCSNumber. No valid primary account!");
			}
		}
		
		return dialed;
	}	
	
	public boolean pushToCell(String aNickname)
	{
		// The account for aNickname must be registered and have push-to-cell enabled, but
		// dialCSNumber then dials the primary account's number with pushToCell set.
		Account primAcc = getAccount(aNickname);
		
		if((primAcc!=null) && (primAcc.getAccountStatus().equals(EAccountStatus.Registered)) )
		{
			if(primAcc.getBool(EAccSetting.GenbandAccEnablePushToCell))
			{				
				return dialCSNumber(true);
			}
			else
			{
				Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aNickname);
			}
		}
		else
		{
			Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
		}
		
		return false;
	}
	
	public boolean isPushedToCell()
	{
		return mPhoneController.isPushedToCell();
	}
	
	public void dispositionPushToMobile(int callId) {
		// Asks the phone controller to push the incoming call to the mobile phone; on failure a
		// short toast tells the user.
		if (!mPhoneController.disposeIncomingCall(callId, ECallDispositionMode.pushCell, true)) {
			Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
			CustomToast.makeCustText(mContext, R.string.tFailedPushToMobile, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void dispositionSendToVoicemail(int callId) {
		// Same as dispositionPushToMobile, but sends the incoming call to voicemail.
		if (!mPhoneController.disposeIncomingCall(callId, ECallDispositionMode.sendVM, true)) {
			Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");
			CustomToast.makeCustText(mContext, R.string.tFailedSendToVoicemail, Toast.LENGTH_SHORT).show();
		}
	}

	public boolean isPushedToVoip()
	{
		return mPushedToVoIP;
	}

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Unimplemented
    }

	/**** FIRE EVENTS ****/
	private void fireOnShutdown() {
			// Like every fire method below, this wraps a single observer callback in an
			// INotificationAction and lets notifyObserver run it for the registered observers.
			notifyObserver(new INotificationAction<IPhoneUIObserver>(){
			public void execute(final IPhoneUIObserver aObserver) {
				aObserver.onPhoneUIShutdown();
			}
		});
	}
	
	private void fireOnPhoneStateChanged (final EPhoneUIState aNewPhoneState) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
			public void execute(final IPhoneUIObserver aObserver) {
				// The second argument is always null for state changes sent from this controller.
				aObserver.onPhoneStatusChanged(aNewPhoneState, null);
			}
		});
	}
	
	private void fireOnCallVideoStateChanged(final CallData callData) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(final IPhoneUIObserver aObserver) {
				aObserver.OnCallVideoStateChanged(callData);
			}
		});
	}
	
	private void fireOnNewCommLog(final ICommLog aCommLog) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
			public void execute(final IPhoneUIObserver aObserver) {
				aObserver.onNewCommLog(aCommLog);
			}
		});
	}
	
	private void fireOnGoodQualityProven() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onGoodQualityProven();
		                 }
		               });
	}
	
	private void fireOnPktLossInfo(final int aLossRatio) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onPktLossInfo(aLossRatio);
		                 }
		               });
	}
	
	private void fireOnPoorNetworkQuality(final boolean poor) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onPoorNetworkQuality(poor);
		                 }
		               });
	}
	
	private void fireOnWiredHeadsetStateChanged(final boolean newState) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onWiredHeadsetStateChanged(newState);
		                 }
		               });
	}
	
	private void fireOnCallDataUpdated(final CallData callData) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.OnCallDataUpdated(callData);
                     }
		});
	}
	
	public boolean tryToFixAudio(CallData cData, EConnType type){
		return mPhoneController.tryToFixAudio(cData, type);
	}
	
	public void doNotFixAudio(EConnType type){
		mPhoneController.doNotFixAudio(type);
	}
	
	public void setPoorNetworkIndicatorFlag(boolean poor){
		// Lets UI code set the edge-trigger flag directly; setting true stops the next poor report
		// from notifying observers.
		mPoorNetworkIndicatorShown = poor;
	}
	
	/**
	 * Public helper, unlike the private fire methods, so other code can send the no-audio-fix
	 * notice to this controller's observers.
	 */
	public void onNoAudioFix(final CallData cData, final EConnType type){
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onNoAudioFix(cData, type);
                     }
		});
	}

	
	private void fireOnSetPhoneNumber(final String phoneNumber) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
			public void execute(final IPhoneUIObserver aObserver) {
				// The call count is read inside execute, so each observer sees the current list:
				// with any call present the number goes to the add-call field, otherwise to the
				// main dial field.
				if(getCallListCopy().size() > 0)
					aObserver.onSetAddCallPhoneNumber(phoneNumber);
				else
					aObserver.onSetPhoneNumber(phoneNumber);
			}
		});
	}


	// INetworkCtrlObserver
	@Override
	public void onDataConnected(final EConnType type) {
		fireOnDataConnectionChanged(type);
	}
	@Override
	public void onDataDisconnected() {
		// A lost data connection reaches observers as EConnType.None.
		fireOnDataConnectionChanged(EConnType.None);
	}

	@Override
	public void onConnectionLost(String connType) {
		// Shows a long toast with the localized text, followed by the connection type string it
		// received.
		CustomToast.makeCustText(mContext, mContext.getString(R.string.tConnectionLost) + ": " + connType, 
				Toast.LENGTH_LONG).show();
	}
	
	private void fireOnDataConnectionChanged(final EConnType type) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
			public void execute(final IPhoneUIObserver aObserver) {
				aObserver.onDataConnectionStatusChanged(type);
			}
		});		
	}
	  

	/**
	 * For each deregistered account: plays a notification sound if the screen is off. When no call
	 * is active, it logs out and shows the registration-event dialog once. If the main activity is
	 * stopped or paused while this app's task is on top, the activity is brought to the foreground
	 * as well.
	 */
	public void regeventLogout(){
		// Also called from OnPhoneStateChanged on eCallEnded and from onAccountStatusChanged; the
		// idle check below is what defers a logout while a call is running.
		Log.i(LOG_TAG, "regeventLogout is called.");
		AccountsCtrl accCtrl = (AccountsCtrl)mController.getAccountsCtrl();
		List<Account> accList = accCtrl.getAccounts();
		// Each deregistered account in the list triggers its own sound check, logOut and
		// showRegeventDialog while idle, so several deregistered accounts repeat them.
		for(int i=0;i< accList.size();i++){
			Account acc = accList.get(i);
			Log.i(LOG_TAG,"acc status - " + acc.getAccountStatus());
			if(acc.getAccountStatus() == EAccountStatus.Deregistered){
				Log.i(LOG_TAG, "c state - " + mState);
				ProvisioningUiCtrl provisioningUiCtrl = (ProvisioningUiCtrl)mUiCtrl.getProvisioningUICBase();
				PowerManager pm = (PowerManager) mUiCtrl.getContext().getSystemService(Context.POWER_SERVICE);
    			
    			if(!pm.isScreenOn())
    				mUiCtrl.getImUICBase().getUICtrlEvents().playNotificationSound();
    			
				// During a call nothing beyond the sound happens; the logout waits until
				// OnPhoneStateChanged reaches eCallEnded and calls this method again.
				if(mState == EPhoneUIState.eIdle || mState == EPhoneUIState.eCallEnded){
					ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
					// The top activity of the most recent task is compared with this app's
					// package, so the main activity is brought forward only when this app is the
					// task on top.
					String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName(); 
					String briaPackageName = mContext.getPackageName();
					provisioningUiCtrl.logOut();
					provisioningUiCtrl.showRegeventDialog();
					if((mUiCtrl.getMainActivityState() == EActivityState.Stopped || 
							mUiCtrl.getMainActivityState() == EActivityState.Paused) && packageName.equals(briaPackageName)){
						mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
					}
					
				}
			}
		}
	}
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
		// Only a change to Deregistered runs regeventLogout; other status changes are ignored.
		if(newAccountStatus == EAccountStatus.Deregistered)
		{
			Log.i(LOG_TAG, "regeventlogout called from onAccountStatusChanged EAccountStatus = "+ newAccountStatus);
			regeventLogout();
		}		
	}
	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {	
	}
	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
	}
	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
	@Override
	public void OnCallDataUpdated(CallData callData) {
		fireOnCallDataUpdated(callData);
	}

	@Override
	public void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType,
			boolean simultan) {
	}

	@Override
	public void onDataDisconnected_() {

	}

	@Override
	public void onDataSuspended(boolean onOff) {

	}

	@Override
	public void onCellModeChanged(boolean simultan) {
	
	}
	
	@Override
	public void onServiceStatusChanged(EServiceState status) {
		// Service status changes from the network side are passed on unchanged to the UI
		// observers.
		fireOnServiceStatusChanged(status);
	}
	
	private void fireOnServiceStatusChanged(final EServiceState status) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onServiceStatusChanged(status);
		                 }
		               });
	}
	
	public void OnNativeCallTerminated() {
		fireOnNativeCallTerminated();
	}
	
	private void fireOnNativeCallTerminated() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onNativeCallTerminated();
		                 }
		               });
	}

	@Override
	public void setDestroyMainActIfUserMissesCall(boolean destroy) {
		Log.d(LOG_TAG, "#3# -> PhoneUiController::setDestroyMainActIfUserMissesCall() b=" + destroy);
		// Only stored here and read back through getDestroyMainActIfUserMissesCall.
		mbDestroyMainActIfUserMissesCall = destroy; 
	}

	@Override
	public boolean getDestroyMainActIfUserMissesCall() {
		return mbDestroyMainActIfUserMissesCall;
	}

	

	@Override
	public void OnVQmonAlert(int type, int state, int value, String report) {
		// The alert's type, state, value and report are not used; the same low-quality toast is
		// shown for every alert.
		CustomToast.makeCustText(mContext, mContext.getString(R.string.tVQmonLowQuality), 
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void OnVQmonServerPostFinished(boolean done, Exception e) {
	}

	@Override
	public String getFormattedNumber(String aString, boolean force) {
		return mPhoneController.getFormattedNumber(aString, force);
	}

	@Override
	public void setPhoneAudioOutput(EPhoneAudioOutput phoneAudioOutput) {
		mPhoneController.setPhoneAudioOutput(phoneAudioOutput);
	}

	@Override
	public EPhoneAudioOutput getPhoneAudioOutput() {
		return mPhoneController.getPhoneAudioOutput();
	}

    @Override
    public void onAudioStreamChanged(int aAudioStream) {
    	// Let the hardware volume keys control the new audio stream
    	if(null != mUiCtrl && null != mUiCtrl.getMainActivity())
    		mUiCtrl.getMainActivity().setVolumeControlStream(aAudioStream);
    }

	private void fireOnMicrophoneMuteChanged() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>(){
						 public void execute(final IPhoneUIObserver aObserver) {
			             aObserver.onMicrophoneMuteStateChanged();
		                 }
		               });
	}

	@Override
	public void onMicrophoneMuteChanged() {
		// Carries no data; observers read the mute state again through isMicrophoneMuted.
		fireOnMicrophoneMuteChanged();
	}

	@Override
	public void callBack(String number) {
		mPhoneController.callBack(number);
	}

    @Override
    public boolean toggleSpeakerphone() {
        return mPhoneController.toggleSpeakerphone();
    }

	@Override
	public void onNativeDialedNumber(String aDialedNumber) {
		mPhoneController.onNativeDialedNumber(aDialedNumber);	
	}
	
	@Override
	public void checkAudioOutput(){
		mPhoneController.checkAudioOutput();
	}

	@Override
	public EPhoneAudioOutput getPreviousPhoneAudioOutput() {
		return mPhoneController.getPreviousPhoneAudioOutput();
	}
	
	public boolean isAudioMediaActive(int callId){
		return mPhoneController.isAudioMediaActive(callId);
	}
}
