package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

/**
 * Phone controler events (aka actions supported by phone ctrl)
 *
 */
@SuppressWarnings("unused")
public interface IPhoneCtrlEvents
{
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @enum Current phone state
     */
    public enum EPhoneState
    {
        /**
         * Passed to resetPhoneState and reported to observers through OnPhoneStateChanged.
         */
        eIdle, // we wait for an incoming call or we just idling
        eInCall, // a voice call is established
        eIncomingVoipCall, // VoIP call is coming in
        eRinging,
        eCallEnded
    }

    /**
     * Notifies the phone controller that the phone state has been changed
     */
    public abstract void resetPhoneState(final EPhoneState eNewState);
    
    /**
     * Places a call
     * @param dialString
     * @param accountName
     * @param extension
     * @return true == phoneCtrl successfully process this call 
     */
    public boolean call(final String dialString, final String accountName);
    /**
     * Overload with an extension string; the two-argument form places the call without one.
     */
    public boolean call(final String dialString, final String accountName, final String extension);

    /**
     * Initializes a video call
     * @return true == phoneCtrl successfully process this call 
     */
    public abstract boolean callVideo(String dialString, String accountName);

    /**
     * @param dialString
     * @param extension
     * @return true == phoneCtrl successfully process this call 
     */
    public abstract boolean callVideo(String dialString, String accountName, String extension);
   
    /**
     * Prepends string sPrefix to the dialString or number (e.g. "5678" is prefixed with "9" to "95678")
     */
    public abstract boolean prefixCall(String dialString, String accountName, String sPrefix);

    /**
     * @param nCallID
     * @param newDialString
     */
    public abstract void transfer(int nCallID, String newDialString, String accountName);
    
    /**
     * Transfers along with  a Replaces header. 
     */
    public abstract void transferReplace(int nCallIdToTransfer, int replacesCallId);

    /**
     * Put call on hold.
     * @return true if the call state changed, i.e. actual call was active and then it went on hold 
     */
    public abstract boolean hold(int nCallID);

    /**
     * Resumes a call that is on hold.
     * @return true if the call state changed, i.e. actual call was on hold and then it became active 
     */
    public abstract boolean resume(int nCallID);

    /**
     * Ends a single call; the int result is implementation defined.
     */
    public abstract int hangup(int callID);

    /**
     * Hangs up all calls
     * @return
     */
    public abstract boolean hangupAll();

    /**
     * Creates a conference between two calls 
     */
    public abstract void conference(int callID1, int callID2);
    

    /**
     * Splits a call out of the conference.
     */
    public void splitConference(int callIdToSplitOut, int callId2);
    
    /**
     * Accepts the incoming VoIP call; previousCallId names the call that was active before it.
     */
    public void incomingVoipCallAccepted(int previousCallId);
    
    /**
     * Rejects an incoming VoIP call based on call ID
     * @param callId The call ID of the the call which should be declined
     */
    public void incomingVoipCallDeclined(int callId);

    public abstract void callBack(String dialString);
    
    /**
     * Dials a native call
     */
    public abstract void dialNative(String number, boolean isForHotSpotApAndCmd);
    
    /**
     * For getting the state of processing Native calls
     * @return State of processing Native calls
     */
    public abstract boolean isNativeCallInProgress();

    /**
     * True when the current call has been moved to the cellular network.
     */
    public abstract boolean isPushedToCell();
    
    public abstract boolean isNativeCallRinging();

    /**
     * Takes over a call using dialString on the given account; true when handled.
     */
    public abstract boolean grabCall(String dialString, String accountName);

    public abstract boolean isIncomingCallInProgress();
    
    public abstract boolean isAudioMediaActive(int nCallID);
    
    /**
     * Obtain phone audio output setting.
     * @return EPhoneAudioOutput
     */
    public abstract EPhoneAudioOutput getPhoneAudioOutput();
    
    /**
     * Output used before the current one, so a temporary route can be undone.
     */
    public abstract EPhoneAudioOutput getPreviousPhoneAudioOutput();
    
    public abstract void setPhoneAudioOutput(EPhoneAudioOutput eOutput);
    
    /**
     * Returns audio routing to its default output.
     */
    public abstract void resetPhoneAudioOutput();
    
    /**
     * Switches speakerphone on or off; returns the outcome as a boolean.
     */
    public abstract boolean toggleSpeakerphone();
    
    public abstract boolean isWiredHeadsetOn();
    
    public abstract String	getVoiceMailNumber(String accountName);

    public abstract String callVoiceMail(String accountName);

    /**
     * Returns an ArrayList copy of current call data.
     */
    public abstract ArrayList<CallData> getCallListCopy();

    public abstract void onNativeDialedNumber(String lastNativeDialedNumber);

	/**
	 * Sends DTMF signals
	 */
    public abstract void sendDtmf(int callID, String sDtmfString);

    /**
     * Swaps the calls.
     */ 
    public abstract void swap();

    /**
     * Called with the new audio stream type when audio output changes stream.
     */
    public abstract void onAudioStreamChanged(int newStream);

    /**
     * Automatic VQMon callback methods
     */
    public abstract void handleVQmonAlert(int appId, int nType, int nSeverity, String sInfo);

    public abstract void startTimerForPriDialer();


    public abstract boolean isMicrophoneMuted();
    public abstract void setMicrophoneMute(boolean mute);
    
    public abstract boolean getWiredHeadsetIsPlugged();
    public abstract void setWiredHeadsetIsPlugged(final boolean isPlugged);

    /**
     * Tries to restore audio for the call after the network type changes; true when an attempt was
     * made.
     */
    public abstract boolean tryToFixAudio(CallData cd, INetworkCtrlObserver.EConnType eventConnType);
    public abstract void doNotFixAudio(INetworkCtrlObserver.EConnType eventConnType);

    /**
     * Formats the dial string
     * @param dialString
     * @param roundtrip
     * @return
     */
    public abstract String  getFormattedNumber(String dialString, boolean roundtrip);
    /**
     * Transform string to phone number data object
     * @param dialString
     * @return
     */
    public abstract PhoneNumberData getPhoneNumber(String dialString);

    /**
     * Moves the call with the given ID to idle.
     */
    public abstract void idle(int callId);
    
    /**
     * Applies the given disposition mode to an incoming call; pluggedIn tells whether a headset is
     * attached.
     */
    public abstract boolean disposeIncomingCall(int callId, ECallDispositionMode eMode, boolean pluggedIn);

    /**
     * 
     * @param percent
     */
    public abstract void changeVolume(float percent);
    
    /**
     * Re-evaluates which output should carry call audio.
     */
    public void checkAudioOutput();
    
    /**
     * For getting an instance of ongoing CallData object
     * @param callId
     * @return Call data
     */
    public abstract CallData getCall(int callId);

    
    public abstract void onMicrophoneMuteChanged(); 
    
    /**
     * Recording checks per call and across all calls; pause applies to the active recording.
     */
    public boolean isCallRecordingActive(int callID);
    public boolean isCallRecordingActive();
    public boolean isCallRecordingPaused();
    public void startCallRecording(int callID);
    public void stopCallRecording(int callID);
    
    public int getCallCount();
    
    /**
     * Returns an ArrayList all current incoming or ongoing call data for and account (for example a Shared Line).
     */
    public abstract ArrayList<CallData> getCallsForAccount(String sAccount);
    
    public abstract int getOngoingCallCount();
    public abstract int getMaxSpeakerLevelDb();
    public abstract int getCurrentSpeakerLevelDb();
    public abstract int getMaxMicrophoneLevelDb();
    public abstract int getCurrentMicrophoneLevelDb();
    public abstract BriaError getLastError();
    
    public abstract String getLastCalled();
    
    public abstract CallData getLastCall();

    /**
     * Call code specific to Genband deployments.
     */
    public abstract int getGenbandSpecificCallCode();
}
