package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Phone controller observers events
 */
public interface IPhoneCtrlObserver extends IRealCtrlObserver
{
    /**
     * Notifies the observer (GUI) that the phone state has changed
     */
    public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState eNewState);

    /** Called once good call quality has been proven
    */ 
    public void OnGoodQualityProven(); 
    
    /** Displays a message
     */ 
     public void OnDisplayMessage(String sTitle);

     /** Displays a message with the given format hint
      */ 
      public void OnDisplayMessage(String sTitle, ICallStateObserver.EMessageFormatHint eMessageFormat);

    /**
     * Notifies GUI that it received the command to go to the top of the full screen
     */
    public void OnBringGuiToForegroundDueToIncomingCall();


    /**
     * Force power manager to wake up device
     */
    public void OnPowerManagerActivate();
    /**
     * no longer need the power manager to wake up the device
     */
    public void OnPowerManagerDeactivate();

    /** Show popup to indicate packet loss */
    public void OnPktLossInfo(int percent);
    
    /** Show popup to indicate poor network quality */
    public void OnPoorNetworkQuality(boolean on);
    
    /**
     *  Send VQmon data on call end
     */
    public void OnVQmonServerPostFinished(boolean statSendStatus, Exception requestException);

    /**
     * Data bundle to update GUI with call data changes 
     */
    public void OnCallDataUpdated(CallData data);
    
    /**
     * Mirrors IPhoneCtrlEvents.onAudioStreamChanged for the GUI.
     */
    public void onAudioStreamChanged(int newStream);
    
    /**
     * Triggered when VQmon server detects a problem
     */
    public void OnVQmonAlert(int appId, int type, int severity, String info);
    
    /**
     * Lets the GUI refresh its mute indicator.
     */
    public void onMicrophoneMuteChanged();
    
    /**
     * Triggered when the video state of a call changes
     */
    public void OnCallVideoStateChanged (CallData callData);
    
    /**
     * Called by PhoneCtrl if it wants device removing keyguard 
     */
    public void OnKeyguardEnable();

    /**
     * Called by PhoneCtrl if it wants device deactivating keyguard 
     */
    public void OnKeyguardDisable();
    
    /**
     * Called by PhoneCtrl if we want to set on manual handoff mode 
     */
    public void OnManualHandoff(boolean mode);
    
    /**
     * Delivers a newly created communication log entry.
     */
    public void OnNewCommLog(ICommLog commlog);
    
    /**
     * Called by PhoneCtrl if there was a missed call 
     */
    public void OnMissedCall();
    
    /**
     * Called by PhoneCtrl if native call was terminated
     */
    public void OnNativeCallTerminated();

    /**
     * Reports headset plug and unplug.
     */
    public void OnWiredHeadsetStateChanged(boolean plugged);

    /**
     * Tells the GUI audio could not be restored after a network type change.
     */
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType eventConnType);
}
