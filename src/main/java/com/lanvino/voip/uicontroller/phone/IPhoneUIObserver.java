/*
 * Callbacks that the phone UI controller delivers to screens, covering call data, phone state,
 * connectivity, audio devices and network quality events. Two callbacks start with a capital O.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPhoneUIObserver
    extends IUICtrlObserver {

    void onNativeCallTerminated();
    void onPhoneUIShutdown();
    void OnCallDataUpdated(CallData aCallData);
    void onSetPhoneNumber(String phoneNumber);
    void onSetAddCallPhoneNumber(String aCallId);
    /**
     * The extra data comes as an untyped Object array, so the compiler does not check its
     * contents.
     */
    void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] data);
    void onNewCommLog(final ICommLog commLog);
    void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState newState);
    void onMicrophoneMuteStateChanged();
    void onWiredHeadsetStateChanged(boolean on);
    void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType);
    void onPoorNetworkQuality(boolean poor);
    void OnCallVideoStateChanged(CallData aCallData);
    
    /**
     * onNoAudioFix takes the same call and connection type pair that tryToFixAudio accepts in
     * IPhoneUIEvents.
     */
    void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType);
    
    void onGoodQualityProven();
    
    void onPktLossInfo(int aAvgPktLoss);
	
}
