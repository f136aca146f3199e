/*
 * Declares the phone UI controller's action surface: calls are placed, joined, transferred, held
 * and ended, audio is routed, and recording and call state are queried, mostly by int call id or
 * by dial string. The nested EPhoneUIState enum ties each screen-level phone state to one
 * underlying phone controller state. Several UI states share one controller state, so a controller
 * state cannot be mapped back to a single UI state.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

public interface IPhoneUIEvents
    extends IUICtrlEvents {
    
    /**
     * The call overloads differ only in the display name argument; both take a caller-supplied
     * call id string and return a boolean result.
     */
    boolean call(final String phoneNumber, final String aCallId);

    boolean call(final String phoneNumber, String aDisplayName, final String aCallId);
    void callBack(String phoneNumber);
    /**
     * callVideo repeats the same two overloads as call, with the same argument order.
     */
    boolean callVideo(final String phoneNumber, final String aCallId);
    boolean callVideo(final String phoneNumber, String aDisplayName, final String aCallId);
    /**
     * Unlike call, callGrabber, callVoiceMail and meetMeConference return a String instead of a
     * boolean.
     */
    String callGrabber(final String grabberName, boolean aWithinForkGroup);
    String callVoiceMail(final String accountName);

    String meetMeConference(final String conferenceUri);

    boolean callFromDialer(final String phoneNumber, final String sipAccountName);

    boolean prefixCall(final String phoneNumber, final String aPrefix, final String aCallId);

    /**
     * Both conference operations take two int call ids, destination first and source second.
     */
    void conference(final int destId, final int sourceId);

    void splitConference(final int destId, final int sourceId);

    /**
     * transfer names its source by URI and account name, while transferReplace takes the source as
     * a second int call id.
     */
    void transfer(final int destId, final String sourceUri, final String sourceAccountName);
    void transferReplace(final int destId, final int sourceId);

    void swap();

    boolean toggleSpeakerphone();
    void checkAudioOutput();
    void setMicrophoneMute(final boolean mute);
    void changeVolume(final float aVolume);

    void dispositionSendToVoicemail(final int id);
    void dispositionPushToMobile(final int id);
    boolean pushToCell(final String phoneNumber);
    String pushToVoIP(final String phoneNumber);
    boolean isPushedToCell();
    boolean isPushedToVoip();

    /**
     * Both state methods take an EPhoneUIState, so a caller chooses a screen-level state, not a
     * controller phone state.
     */
    void resetPhoneUIState(final EPhoneUIState state);
    void switchToState(final EPhoneUIState state);

    /**
     * hold and resume return booleans, while hangup returns an int for the given id.
     */
    boolean hold(final int id);
    boolean resume(final int id);
    int hangup(int id);
    boolean hangupAll();
    boolean isVoIPOutgoingCallAvailable();
    boolean isIncomingVoIPAvailable(final String accountName);
    boolean isCellServiceAvailable();
    boolean isNativeCallInProgress();
    void onNativeDialedNumber(final String phoneNumber);

    int getCurrentMicrophoneLevelDb();
    int getCurrentSpeakerLevelDb();
    boolean isMicrophoneMuted();
    boolean isAudioOutBT();
    boolean isHeadsetPlugged();
    boolean isWiredHeadsetOn();

    void sendDtmf(final int id, final String key);

    int getOngoingCallCount();
    int getCallCount();

    ArrayList<CallData> getCallListCopy();

    CallData getLastCall();
    String getLastCalled();


    EPhoneUIState getPhoneUIState();
    EPhoneAudioOutput getPhoneAudioOutput();
    void setPhoneAudioOutput(final EPhoneAudioOutput audioOutput);
    void idle(final int id);

    BriaError getLastError();
    /**
     * These two declare throws Throwable, so every caller must catch Throwable or declare it.
     */
    void incomingVoipCallAccepted(final int id) throws Throwable;
    void incomingVoipCallDeclined(final int id) throws Throwable;

    String getFormattedNumber(final String aPhoneNum, boolean isCallStatusOut);

    boolean isAnyOutgoingCallPermitted();
    EPhoneAudioOutput getPreviousPhoneAudioOutput();
    void regeventLogout();

    boolean isCallRecordingPaused();
    void startCallRecording(final int id);
    void stopCallRecording(final int id);
    boolean isCallRecordingActive();
    boolean isCallRecordingActive(final int id);
    
    void changeWakeLockToBright(boolean aSkipForProximitySensor);
    
    void setPoorNetworkIndicatorFlag(boolean aPoor);
    void setDestroyMainActIfUserMissesCall(boolean aValue);
    boolean getDestroyMainActIfUserMissesCall();
    
    boolean isAudioMediaActive(int callId);

    String getVoiceMailNumber(final String accountName);
    
    boolean tryToFixAudio(CallData callData, INetworkCtrlObserver.EConnType connType);
    
    void doNotFixAudio(INetworkCtrlObserver.EConnType connType);
    
    void startTimerForPriDialer();

    int getGenbandSpecificCallCode();

    /**
     * Each constant stores the controller phone state that it stands for, and getPhoneState
     * returns that state.
     */
    public enum EPhoneUIState
    implements IUIStateEnum {
        eIdle(IPhoneCtrlEvents.EPhoneState.eIdle),
        eInCall(IPhoneCtrlEvents.EPhoneState.eInCall),
        /**
         * The keypad, add-call and video variants all map to eInCall, so each of them reports the
         * same controller state as eInCall itself.
         */
        eInCallKeypad(IPhoneCtrlEvents.EPhoneState.eInCall),
        eInCallAdd(IPhoneCtrlEvents.EPhoneState.eInCall),
        eInCallVideo(IPhoneCtrlEvents.EPhoneState.eInCall),
        eIncomingVoipCall(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall),
        eRinging(IPhoneCtrlEvents.EPhoneState.eRinging),
        eCallEnded(IPhoneCtrlEvents.EPhoneState.eCallEnded),
        /**
         * eQuickStart maps to eIdle, while eQuickStartInCall maps to eInCall.
         */
        eQuickStart(IPhoneCtrlEvents.EPhoneState.eIdle),
        eQuickStartInCall(IPhoneCtrlEvents.EPhoneState.eInCall);

        /**
         * The field is set only here and is never reassigned, so each constant's mapping stays
         * fixed.
         */
        private EPhoneUIState(final IPhoneCtrlEvents.EPhoneState aPhoneState) {
            mPhoneState = aPhoneState;
        }
        private IPhoneCtrlEvents.EPhoneState mPhoneState;

        public IPhoneCtrlEvents.EPhoneState getPhoneState() {
            return mPhoneState;
        }
    }
    
    /**
     * These show and remove calls come in two pairs, one for video and one for add-call.
     */
    void showVideoInCall();
    void removeVideoInCall();
    void showAddInCall();
    void removeAddInCall();
}
