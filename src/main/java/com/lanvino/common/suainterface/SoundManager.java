/*
 * Sets up and tears down Android audio for in-app calls and ringtones, and reports which audio
 * effects and low-latency paths the device has. initAudioForCall saves the prior speakerphone
 * state, then sets the audio mode and routes output per the phone controller's EPhoneAudioOutput.
 * It then solos the in-call stream and takes audio focus; restoreAudioForCall reverses each step.
 * initAudioForRingtone and restoreAudioAfterRingtone share the same saved speaker state
 * (mSpeakerSave, mAudioStateSaved), so whichever path runs first keeps the pre-call value for the
 * other. While a native call holds the device, releaseAudioDeviceForNative and a polling Runnable
 * on mHandler detach and later reattach the native audio device. Static probes cache device
 * capabilities, and the gain getters scale stored settings per device model.
 */
package com.lanvino.common.suainterface;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.MediaButtonReceiver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.device.Device.EModel;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Performs the following tasks:
 * 
 * Contains functionality specific to call state for sound (such as speakerphone
 * on/off). Utility functions related to sound quality (audio API type,
 * microphone gain, speaker gain) that belong in the Sound engine. Handle calls
 * to the audio manager (increase/decrease volume, change between speakerphone,
 * headset, bluetooth, etc.)
 * 
 */

public class SoundManager implements AudioManager.OnAudioFocusChangeListener {
    static {
        // Runs once when the class is loaded, before the constructor or any static probe, so the
        // SWIG native calls used below can run.
        Utils.loadCPLibraries();
    }

    /**
     * Tri-state cache shared by every instance: -1 means not probed yet, 0 means absent, 1 means
     * present.
     */
    private static int mIsLowLatencyFeatureAvailable = -1;

    /**
     * Speakerphone state captured before a call or ringtone changed it; it only matters while
     * mAudioStateSaved is true.
     */
    private boolean mSpeakerSave = false;
    /**
     * Guards initAudioForCall so a second call is a no-op; only restoreAudioForCall clears it.
     */
    private boolean mCallAudioInited = false;
    /**
     * Shared by the call and ringtone paths: once set, neither path overwrites mSpeakerSave. This
     * keeps the user's original speaker state rather than one this class forced on.
     */
    private boolean mAudioStateSaved = false;
    /**
     * Makes the beep and onAudioStreamChanged fire once per switch into or out of Bluetooth SCO,
     * not on every routing pass.
     */
    private boolean mAudioForCallWithBluetoothInited = false;

    /**
     * True between initAudioForRingtone and restoreAudioAfterRingtone; while set, checkAudioOutput
     * leaves routing alone.
     */
    private boolean ringtoneAudioInited = false;
    /**
     * Microphone mute state captured by releaseAudioDeviceForNative and reapplied by
     * restoreAudioDevice; mInternalMicStateSaved says whether a value is pending.
     */
    private boolean mInternalMicState = false;
    private boolean mInternalMicStateSaved = false;
    /**
     * Counts 100 ms retries in restoreAudioDevice; the cap of 100 bounds the wait for a native
     * call's cleanup to about ten seconds.
     */
    private int mWaitCounter = 0;

    private AudioManager mAudioManager;
    private ISettingsCtrlActions mSettingsCtrl;
    private IBluetoothCtrlActions mBluetoothCtrl;
    private IController mController;
    /**
     * Registered for media button events while audio focus is held and unregistered with it.
     */
    private ComponentName mMediaButtonReceiver;

    /**
     * Created on the constructing thread's looper, so restoreAudioDevice and its delayed retries
     * run on that thread.
     */
    private Handler mHandler;
    private final static String TAG = "SoundManager";

    /**
     * A null controller returns early and leaves mBluetoothCtrl, mAudioManager and
     * mMediaButtonReceiver null. A null context leaves only the latter two null; most methods
     * assume they are set.
     */
    public SoundManager(ISettingsCtrlActions settings, IController controller) {
        Log.i(TAG, "SoundManager constructor on " + Build.MODEL);

        mController = controller;
        mSettingsCtrl = settings;
        mHandler = new Handler();

        if (mController == null) 
        {
            Log.e(TAG, "Unexpected case: controller==null");
            return;
        } 
        else 
        {
			mBluetoothCtrl = mController.getBluetoothCtrl().getEvents();
        }

        if (Utils.getContext() == null) 
        {
            Log.e(TAG, "Unexpected case: context==null");
        } 
        else
        {
            mAudioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
            // Names the MediaButtonReceiver class inside this app's package, for requestAudioFocus
            // and releaseAudioFocus.
            mMediaButtonReceiver = new ComponentName(Utils.getPackageName(), MediaButtonReceiver.class.getName());
        }
    }

    /**
     * Plays one short beep on the voice-call stream when there is no Bluetooth controller or
     * Bluetooth is connected. The generator is created, used and released in one go, so none
     * outlives this method.
     */
    private void startBTCallToneIndicator() {
        if (mBluetoothCtrl == null || mBluetoothCtrl.isBluetoothEnabledAndConnected()) {
            ToneGenerator toneGenerator = null;
            try {
                // 50 is on ToneGenerator's 0 to 100 volume scale; construction can throw
                // RuntimeException when the tone resources are unavailable, and then no tone
                // plays.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
            } catch (RuntimeException e) {
                Log.w(TAG, "Initializing ToneGenerator, exception : " + e);
            }

            if (toneGenerator != null) 
            {
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                toneGenerator.stopTone();
                toneGenerator.release();
            }
        }
    }

    /**
     * Sets the flag before beeping and notifying, so repeated routing passes while Bluetooth stays
     * active announce the SCO stream only once.
     */
    private void initAudioForCallWithBluetooth() {
        Log.i(TAG, "initAudioForCallWithBluetooth - " + mAudioForCallWithBluetoothInited);
        if (!mAudioForCallWithBluetoothInited) 
        {
            mAudioForCallWithBluetoothInited = true;
            startBTCallToneIndicator();
            mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.STREAM_BLUETOOTH_SCO);
        }
    }

    /**
     * Mirror of initAudioForCallWithBluetooth: beeps and reports the default stream only if the
     * SCO state had been announced.
     */
    public void unsetAudioForCallWithBluetooth() {
        Log.i(TAG, "unsetAudioForCallWithBluetooth");
        if (mAudioForCallWithBluetoothInited) {
            mAudioForCallWithBluetoothInited = false;
            startBTCallToneIndicator();
            mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    /**
     * Synchronized with restoreAudioForCall so set-up and tear-down don't interleave.
     * saveAudioState must run before setAudioModeForCall and setAudioOutput: those change the
     * speakerphone, and saving afterwards would record the forced state instead of the user's.
     */
    public synchronized void initAudioForCall() {
        Log.d(TAG, "initAudioForCall 1 - " + mCallAudioInited);
        if (!mCallAudioInited) 
        {
			// Without a live Bluetooth link, SCO is released and its flag cleared, so a later
			// unsetAudioForCallWithBluetooth does not beep for a link that never carried audio.
			if (!mBluetoothCtrl.isBluetoothEnabledAndConnected()) {
				Log.i(TAG, "releaseBluetooth 5");
                mBluetoothCtrl.releaseBluetooth(false);
				mAudioForCallWithBluetoothInited = false;
			}

			// During a native call the device mode and routing belong to that call, so they are
			// left alone. The stream notice, focus request and init flag below still happen.
			if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging())
			{
				Log.v(TAG, "Native call is in progress. Not setting audio device configuration.");
			} 
			else
			{
				saveAudioState();
				setAudioModeForCall();
				setAudioOutput();
				mAudioManager.setMicrophoneMute(false);
				// Soloing the in-call stream keeps other streams quiet for the call;
				// restoreAudioForCall and restoreAudioAfterRingtone un-solo it.
				mAudioManager.setStreamSolo(getInCallStream(), true);
			}

			mController.getPhoneCtrl().getEvents().onAudioStreamChanged(getInCallStream());

			requestAudioFocus();

			// Set only after every step above, so a second initAudioForCall before
			// restoreAudioForCall changes nothing.
			mCallAudioInited = true;
            Log.d(TAG, "initAudioForCall 2 - " + mCallAudioInited);
        }
    }

    /**
     * Picks the audio mode by case. A native call leaves the mode alone, and a tablet app routing
     * to Bluetooth gets MODE_NORMAL. On API 10 or lower the mode is toggled through MODE_IN_CALL
     * and ends at MODE_NORMAL. Otherwise MODE_IN_COMMUNICATION is set unless the mode is already
     * MODE_IN_CALL. For example, MODE_NORMAL on API 21 becomes MODE_IN_COMMUNICATION, while
     * MODE_IN_CALL stays as it is.
     */
    public void setAudioModeForCall() 
    {
        Log.d(TAG, "Set mode audio in call - " + mAudioManager.getMode());

        if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging()) {
            Log.v(TAG, "Native call is in progress. Not setting audio mode.");
        } else if (Utils.isTabletApp() && mController.getPhoneCtrl().getEvents().getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
		} 
		else
		{
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			} 
			else if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL)
			{
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			else
			{
				Log.v(TAG, "Audio mode was MODE_IN_CALL, not changing mode.");
			}

			Log.d(TAG, "After - " + mAudioManager.getMode());
		}
    }

    /**
     * Undoes initAudioForCall and ends with both mAudioStateSaved and mCallAudioInited false, so
     * the next call or ringtone starts from scratch.
     */
    public synchronized void restoreAudioForCall() {
        Log.d(TAG, "restoreAudioForCall 1");
        if (mBluetoothCtrl.isBluetoothEnabledAndConnected()) {
            Log.d(TAG, "Unset audio in call for BT");
            unsetAudioForCallWithBluetooth();
        }

        Log.d(TAG, "Unset audio in call");
        if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging()) {
            // Don't want to change the audio mode
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Restores the saved state when one exists. For example, a user who had the speaker on
            // before the call gets it back on; with nothing saved, the speaker goes off.
            if (mAudioStateSaved) {
                setSpeakerphoneOn(mSpeakerSave);
            } else {
                setSpeakerphoneOn(false);
            }
        }
        mAudioManager.setMicrophoneMute(false);
        // Mute is cleared on both the platform AudioManager and the native call manager, so
        // neither carries a muted mic into the next call.
        if (CallManager_swig.isMicMute()) {
            CallManager_swig.setMicMute(false);
        }
        mAudioManager.setStreamSolo(getInCallStream(), false);
        mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.USE_DEFAULT_STREAM_TYPE);
        // Clearing the saved flag lets the next saveAudioState or initAudioForRingtone capture a
        // fresh speaker state.
        mAudioStateSaved = false;
        mCallAudioInited = false;
        releaseAudioFocus();
        Log.d(TAG, "restoreAudioForCall 2");
    }

    /**
     * Captures the speaker state at most once per cycle. During a native call nothing is saved,
     * and restoreAudioForCall then turns the speaker off.
     */
    private void saveAudioState() 
    {
        Log.d(TAG, "saveAudioState - " + mAudioStateSaved);
        if (!mAudioStateSaved) 
        {
            if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging())
            {
                Log.v(TAG, "Native call in progress. Not saving speakerphone state.");
            }
            else
            {
                mSpeakerSave = mAudioManager.isSpeakerphoneOn();
                mAudioStateSaved = true;
            }
        }
    }

    /**
     * Also tells the native layer; setSpeakerphoneOnJavaOnly skips that notification.
     */
    public void setSpeakerphoneOn(boolean on)
    {
    	setSpeakerphoneOn(on, true);
    }
    
    public void setSpeakerphoneOnJavaOnly(boolean on)
    {
    	setSpeakerphoneOn(on, false);
    	
    }
    
    /**
     * Turning the speaker on also records eSpeakerPhone as the phone's output; turning it off
     * leaves the recorded output as it was, and callers set it themselves.
     */
    private void setSpeakerphoneOn(boolean on, boolean notifyNative) {
    		
        Log.d(TAG, "Speakerphone " + (on ? "On" : "Off"));
        Log.printlnSimplified(android.util.Log.ERROR, "Sound", "Speakerphone " + (on ? "On" : "Off"));

        // Turning off on this one device goes through the detach-and-wait sequence below instead
        // of a plain setSpeakerphoneOn(false).
        if (Utils.isSamsungGT5510() && !on) {
            setSpeakerphoneOffSamsungGT5510();
        } else {
            mAudioManager.setSpeakerphoneOn(on);
        }

        if (on) {
            mController.getPhoneCtrl().getEvents().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
        }
        
        if (notifyNative)
        {
            SipMain_swig.NotifySpeakerphoneOn(on);
        }
    }

    /**
     * Saves the mic mute state and detaches the native audio device, then waits 400 ms before
     * switching the speaker off. It then reattaches the device, requests focus again and restores
     * mute, since the reattach could disturb it. The sleep blocks the calling thread, and an
     * interrupt only shortens the wait.
     */
    private void setSpeakerphoneOffSamsungGT5510() {
        IPhoneCtrlEvents phoneCtrl = null;
        // Defaults to unmuted when no controller is reachable, and then mute is not restored at
        // the end.
        boolean muteState = false;
        if (mController != null) {
            phoneCtrl = mController.getPhoneCtrl().getEvents();
            if (phoneCtrl != null) {
                muteState = phoneCtrl.isMicrophoneMuted();
            } else {
                Log.e(TAG, "Unexpected case: phoneUiCtrl == null");
            }
        } else {
            Log.e(TAG, "Unexpected case: mController == null");
        }
        setNoDevice();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
        }
        mAudioManager.setSpeakerphoneOn(false);
        setDevice();
        requestAudioFocus();
        if (phoneCtrl != null) {
            phoneCtrl.setMicrophoneMute(muteState);
        }
    }

    public void setDevice() 
    {
        // These three wrappers only forward to the native call manager; setNoDevice and setDevice
        // are used as a detach/reattach pair around audio changes.
        CallManager_swig.setDevice();
    }

    public void setNoDevice() 
    {
        CallManager_swig.setNoDevice();
    }

    public void setNullDevice() 
    {
        Log.v(TAG, "setNullDevice");
        CallManager_swig.setNullDevice();
    }

    /**
     * First, any output other than Bluetooth tears down Bluetooth call audio and releases SCO, so
     * a stale SCO link doesn't capture audio. Then the switch applies the chosen output. Outputs
     * not listed change nothing, and a Bluetooth choice without a connected device routes nothing.
     */
    public void setAudioOutput() 
    {
        if (mController != null) 
        {
            IPhoneCtrlEvents phoneCtrl = mController.getPhoneCtrl().getEvents();

            if(phoneCtrl.getPhoneAudioOutput() != EPhoneAudioOutput.eBluetooth)
            {
				if (mAudioForCallWithBluetoothInited) {
					unsetAudioForCallWithBluetooth();
				}

				Log.i(TAG, "releaseBluetooth 6");
                mBluetoothCtrl.releaseBluetooth(false);
            }

            switch (phoneCtrl.getPhoneAudioOutput()) 
            {
                case eBluetooth:
                {
                    Log.i(TAG, "case: eBluetooth");
                    IBluetoothCtrlActions bluetoothCtrl = mController.getBluetoothCtrl().getEvents();

                    if (bluetoothCtrl != null && bluetoothCtrl.isBluetoothEnabledAndConnected()) 
                    {
        				// SCO is acquired before initAudioForCallWithBluetooth announces the SCO
        				// stream, so listeners hear of it after the link is requested.
        				mBluetoothCtrl.acquireBluetooth(false);
                        initAudioForCallWithBluetooth();
                    }
                    break;
                }
                case eSpeakerPhone:
                {
                    Log.i(TAG, "case: eSpeakerPhone");
                    setSpeakerphoneOn(true);
                    break;
                }
                case eWiredHeadset:
                case eHandsetEarpiece:
                {
                    Log.i(TAG, "case: Other");
                    setSpeakerphoneOn(false);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reapplies the chosen output only while this class owns call audio: call audio set up, no
     * ringtone active, no native call. For Bluetooth it reacquires SCO only when it was requested
     * but is not connected, so a live link is not restarted.
     */
    public void checkAudioOutput() {
        IPhoneCtrlEvents phoneCtrl = mController.getPhoneCtrl().getEvents();
        if (!phoneCtrl.isNativeCallInProgress() && !phoneCtrl.isNativeCallRinging() && mCallAudioInited && !ringtoneAudioInited) {
            switch (phoneCtrl.getPhoneAudioOutput()) {
                case eBluetooth: {
                    if (mBluetoothCtrl.isBTScoAudioRequested() &&
                        !mBluetoothCtrl.getBTScoAudioConnected()) {
                        mBluetoothCtrl.acquireBluetooth(true);
                    }
                    break;
                }
                case eSpeakerPhone: {
                    // Goes through the SoundManager held by SipStackManager rather than this
                    // instance.
                    SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(true);
                    break;
                }
                case eWiredHeadset:
                case eHandsetEarpiece: {
                    SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(false);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns true if speaker phone is on
     * 
     * @return boolean true if the speaker phone is on
     */
    public boolean isSpeakerphoneOn() 
    {
        // Reads the live platform state, not the value saved in mSpeakerSave.
        boolean retVal = mAudioManager.isSpeakerphoneOn();
        return retVal;
    }

    /**
     * Get appropriate stream to use based on current in-call state
     */
    public int getInCallStream() 
    {
        // Checked in order: the device brand matched below forces STREAM_MUSIC, a connected
        // Bluetooth link gives STREAM_BLUETOOTH_SCO, and otherwise the user's playback stream is
        // used. STREAM_VOICE_CALL is kept only when SipStackManager holds no SoundManager.
        int retVal;
        if (Build.BRAND.equalsIgnoreCase("archos")) 
        {
            retVal = AudioManager.STREAM_MUSIC;
            Log.i(TAG, "ICS1: " + retVal);
        } 
        else if (mBluetoothCtrl.isBluetoothEnabledAndConnected()) 
        {
            retVal = AudioManager.STREAM_BLUETOOTH_SCO;
            Log.i(TAG, "ICS2: " + retVal);
        } 
        else 
        {
            retVal = AudioManager.STREAM_VOICE_CALL;
            SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
            if (soundMgr != null) 
            {
                retVal = soundMgr.getPlaybackStream();
            }
            Log.i(TAG, "ICS3: " + retVal);
        }

        return retVal;
    }

    public int getAudioSource() 
    {
        return mSettingsCtrl.getInt(ESetting.AudioSource);
    }

    public void setAudioSource(int audioSource) 
    {
        mSettingsCtrl.set(ESetting.AudioSource, Integer.valueOf(audioSource));
    }

    /**
     * Retrieves the user audio PlaybackStream
     * @return int PlaybackStream 
     */
    public int getPlaybackStream() 
    {
        // Maps the PlaybackStream setting to a platform stream: 1 gives STREAM_SYSTEM, 2
        // STREAM_RING, 3 STREAM_MUSIC, 4 STREAM_ALARM and 5 STREAM_NOTIFICATION. Any other value,
        // including 0, gives STREAM_VOICE_CALL. For example, a setting of 3 returns STREAM_MUSIC.
        int rc = AudioManager.STREAM_VOICE_CALL;
        switch ((Integer) mSettingsCtrl.getInt(ESetting.PlaybackStream)) {
        case 1:
            rc = AudioManager.STREAM_SYSTEM;
            break;
        case 2:
            rc = AudioManager.STREAM_RING;
            break;
        case 3:
            rc = AudioManager.STREAM_MUSIC;
            break;
        case 4:
            rc = AudioManager.STREAM_ALARM;
            break;
        case 5:
            rc = AudioManager.STREAM_NOTIFICATION;
            break;
        default:
            rc = AudioManager.STREAM_VOICE_CALL;
            break;
        }
        return rc;
    }

    /**
     * Request volume one-step increase
     */
    public void increaseVolume() 
    {
        // Adjusts whichever stream getInCallStream picks now, so volume keys follow the current
        // route. FLAG_SHOW_UI shows the system volume panel, and FLAG_ALLOW_RINGER_MODES lets the
        // ringer change mode at the volume limits.
        mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    /**
     * Request volume one-step decrease
     */
    public void decreaseVolume() 
    {
        mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    // TODO: implement
    public void muteVolume() {

    }

    /**
     * Toggles rather than sets mute, so two calls return to the start state; the controller is
     * told only when a CallManager instance exists.
     */
    public void muteMicrophone() 
    {
        CallManager callManager = CallManager.getInstance();
        if (callManager != null)
		{
            callManager.toggleMicrophoneMute();
            mController.getPhoneCtrl().getEvents().onMicrophoneMuteChanged();
        }
    }

    /**
     * Get the Audio Manager
     * 
     * @return AudioManager
     */
    public AudioManager getAudioManager() 
    {
        return mAudioManager;
    }

    public boolean isWiredHeadsetOn() {
        return mController.getPhoneCtrl().getEvents().isWiredHeadsetOn();
    }

    /**
     * Retrieves the user noise reduction setting
     * @return boolean noise reduction preference
     */
    public boolean isNoiseReductionEnabled() 
    {
        return mSettingsCtrl.getBool(ESetting.NoiseReduction);
    }

    /**
     * Both the EchoCancellation setting and an AEC mode of 1 are needed; any other mode value
     * reports false even with the setting on.
     */
    public boolean isEchoCancelationEnabled() {
        return mSettingsCtrl.getBool(ESetting.EchoCancellation)
               && getAECMode() == 1;
    }
    
    public boolean isAutoGainControlEnabled()
    {
    	return mSettingsCtrl.getBool(ESetting.AutoGainControl);
    }

    public boolean isLowLatencyControlEnabled() {
        // Both the user setting and the device's low-latency hardware feature are needed.
        return mSettingsCtrl.getBool(ESetting.LowLatencyControl) && isLowLatencyFeatureAvailable();
    }

    /**
     * Probes once and caches the result for the process; the first call needs Utils.getContext()
     * to be non-null.
     */
    public static boolean isLowLatencyFeatureAvailable() {
        if (mIsLowLatencyFeatureAvailable == -1) {
            // Storing 0 before the lookup means a lookup that throws leaves false cached, and
            // later calls return it without probing again.
            mIsLowLatencyFeatureAvailable = 0;

            boolean isLowLatencySupported = Utils.getContext().getPackageManager().hasSystemFeature("android.hardware.audio.low_latency");
            if (isLowLatencySupported) {
                mIsLowLatencyFeatureAvailable = 1;
            }

            Log.v(TAG, "LowLatency is available? " + mIsLowLatencyFeatureAvailable);
        }

        return (mIsLowLatencyFeatureAvailable == 1) ? true : false;
    }

    /**
     * Returns 0 below API 17 or when the lookup fails, so 0 means unknown. Otherwise it calls
     * AudioManager.getProperty for the output sample rate and parses it, so a property string of
     * "48000" returns 48000.
     */
    public static int getLowLatencySampleRate() {
        int isampleRate = 0;
        String psampleRate = "0";

        if (Utils.getApiLevel() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isampleRate = 0;
        } else {
            AudioManager am = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);

            try {
                // Available for API 17+
                Class<?>[] paramTypes = new Class[1];
                paramTypes[0] = String.class;
                Object[] args = new Object[1];
                args[0] = new String("android.media.property.OUTPUT_SAMPLE_RATE");
                // A missing method throws NoSuchMethodException and a null or non-numeric value
                // makes parseInt throw; the catch below turns both into a logged 0.
                Method getPropertyMethod = am.getClass().getMethod("getProperty", paramTypes);
                psampleRate = (String)getPropertyMethod.invoke(am, args);
                isampleRate = Integer.parseInt(psampleRate);
            } catch (Exception e) {
                Log.e(TAG, "Error getting low latency sample rate", e);
            }
        }

        return isampleRate;
    }

    /**
     * Same pattern as getLowLatencySampleRate but for frames per buffer: 0 below API 17 or on any
     * failure, otherwise the parsed property value.
     */
    public static int getLowLatencyBufferSize() {
        int ibufferSize = 0;
        String pbufferSize = "0";

        if (Utils.getApiLevel() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ibufferSize = 0;
        } else {
            AudioManager am = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);

            try {
                // Available for API 17+
                Class<?>[] paramTypes = new Class[1];
                paramTypes[0] = String.class;
                Object[] args = new Object[1];
                args[0] = new String("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
                Method getPropertyMethod = am.getClass().getMethod("getProperty", paramTypes);
                pbufferSize = (String)getPropertyMethod.invoke(am, args);
                ibufferSize = Integer.parseInt(pbufferSize);
            } catch (Exception e) {
                Log.e(TAG, "Error getting low latency buffer size", e);
            }
        }

        return ibufferSize;
    }

    /**
     * Cached like the others: -1 unprobed, 1 once Class.forName finds the effect class, and 0 when
     * the lookup throws.
     */
    private static int mIsAudioEffectAvailable = -1;
    public static boolean isAudioEffectAvailable() {
        if (mIsAudioEffectAvailable == -1) {
            mIsAudioEffectAvailable = 0;

            String className = "android.media.audiofx.AudioEffect";
            try {
                Class.forName(className);
                mIsAudioEffectAvailable = 1;

                Log.v(TAG, "AudioEffect is supported by device? " + mIsAudioEffectAvailable);
            } catch (Exception e) {
                Log.v(TAG, "AudioEffect does not supported by device.");
            }
        }

        return (mIsAudioEffectAvailable == 1) ? true : false;
    }

	private static int mIsAcousticEchoCancelerAvailable = -1;
    /**
     * isAvailable is static, so it is invoked with a null receiver; a false result or any thrown
     * exception caches 0.
     */
    public static boolean isAcousticEchoCancelerAvailable() {
        if (mIsAcousticEchoCancelerAvailable == -1) {
            mIsAcousticEchoCancelerAvailable = 0;

            Boolean isAvailable = false;

            try {
                String className = "android.media.audiofx.AcousticEchoCanceler";
                Method method = Class.forName(className).getMethod("isAvailable");
                isAvailable = (Boolean)method.invoke(null);
                mIsAcousticEchoCancelerAvailable = isAvailable ? 1 : 0;

                Log.v(TAG, "AcousticEchoCanceler is supported by device? " + mIsAcousticEchoCancelerAvailable);
            } catch (Exception e) {
                Log.v(TAG, "AcousticEchoCanceler does not supported by device.");
            }
        }

        return (mIsAcousticEchoCancelerAvailable == 1) ? true : false;
    }

    private static int mIsAutomaticGainControlAvailable = -1;
    /**
     * Same reflective probe and caching as the echo canceler, for automatic gain control.
     */
    public static boolean isAutomaticGainControlAvailable() {
        if (mIsAutomaticGainControlAvailable == -1) {
            mIsAutomaticGainControlAvailable = 0;

            Boolean isAvailable = false;

            try {
                String className = "android.media.audiofx.AutomaticGainControl";
                Method method = Class.forName(className).getMethod("isAvailable");
                isAvailable = (Boolean)method.invoke(null);
                mIsAutomaticGainControlAvailable = isAvailable ? 1 : 0;

                Log.v(TAG, "AutomaticGainControl is supported by device? " + mIsAutomaticGainControlAvailable);
            } catch (Exception e) {
                Log.v(TAG, "AutomaticGainControl does not supported by device.");
            }
        }

        return (mIsAutomaticGainControlAvailable == 1) ? true : false;
    }

    private static int mIsNoiseSuppressorAvailable = -1;
    /**
     * Same reflective probe and caching as the echo canceler, for noise suppression.
     */
    public static boolean isNoiseSuppressorAvailable() {
        if (mIsNoiseSuppressorAvailable == -1) {
            mIsNoiseSuppressorAvailable = 0;

            Boolean isAvailable = false;

            try {
                String className = "android.media.audiofx.NoiseSuppressor";
                Method method = Class.forName(className).getMethod("isAvailable");
                isAvailable = (Boolean)method.invoke(null);
                mIsNoiseSuppressorAvailable = isAvailable ? 1 : 0;

                Log.v(TAG, "NoiseSuppressor is supported by device? " + mIsNoiseSuppressorAvailable);
            } catch (Exception e) {
                Log.v(TAG, "NoiseSuppressor does not supported by device.");
            }
        }

        return (mIsNoiseSuppressorAvailable == 1) ? true : false;
    }

    public int getAudioApiType() 
    {
        return mSettingsCtrl.getInt(ESetting.AudioApiType);
    }

	public int getAECMode()
	{
        return mSettingsCtrl.getInt(ESetting.AECMode);
    }

    /**
     * Requests focus on the current in-call stream: exclusive transient gain above API 18, plain
     * transient gain otherwise. A refused request is only logged, and the media button receiver is
     * registered either way.
     */
    @SuppressLint("InlinedApi") public void requestAudioFocus() {
        Log.v(TAG, "requestAudioFocus - " + getInCallStream());
        // Request audio focus for playback
        int result;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result =  mAudioManager.requestAudioFocus(this,
                                                      getInCallStream(),
                                                      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            result =  mAudioManager.requestAudioFocus(this,
                                                      getInCallStream(),
                                                      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.w(TAG, "Was not granted audio focus");
        }
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
    }

    /**
     * Counterpart of requestAudioFocus; releases focus and the media button registration together.
     */
    public void releaseAudioFocus() {
        Log.v(TAG, "Releasing Audio Focus");
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.w(TAG, "onAudioFocusChange " + focusChange);
        if(mController.getPhoneCtrl().getEvents().getCallCount() < 1) {
            releaseAudioFocus();
        }
    }

    /**
     * A connected Bluetooth link wins with STREAM_BLUETOOTH_SCO. Otherwise two
     * Device.EManufacturer values map to STREAM_VOICE_CALL and STREAM_SYSTEM, and every other
     * device uses STREAM_RING.
     */
    private int getRingtoneStream() {
        int ringtoneStream = AudioManager.STREAM_RING;

        IBluetoothCtrlActions bluetoothCtrl = mController.getBluetoothCtrl().getEvents();

        if (bluetoothCtrl.isBluetoothEnabledAndConnected()) 
        {
            ringtoneStream = AudioManager.STREAM_BLUETOOTH_SCO;
        } 
        else if (Utils.getDevice().getManufacturer() == Device.EManufacturer.Amazon)
        {
            ringtoneStream = AudioManager.STREAM_VOICE_CALL;
        } 
        else if (Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE)
        {
            ringtoneStream = AudioManager.STREAM_SYSTEM;
        }
        return ringtoneStream;
    }

	/**
	 * Prepares the audio for a ringtone and returns the stream it was set up on. It saves the
	 * speaker state unless one is held, forces the speaker on for loud ringing and solos the ring
	 * stream (not in the tablet app). It then takes focus and announces the stream.
	 */
	public int initAudioForRingtone() 
	{
		ringtoneAudioInited = true;
		int ringtoneStream = getRingtoneStream();
		
		if (!mAudioStateSaved)
		{
			if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging())
			{
				// During a native call false is saved, so restoring after a declined ringtone
				// turns the speaker off.
				mSpeakerSave = false;
			} 
			else
			{
				mSpeakerSave = mAudioManager.isSpeakerphoneOn();
			}
			
			mAudioStateSaved = true;
		}
		
		// For example, with no wired headset and STREAM_RING the speaker goes on; with a headset
		// plugged in, or on Bluetooth SCO, the ringtone stays on that route.
		if (!isWiredHeadsetOn() && AudioManager.STREAM_BLUETOOTH_SCO != ringtoneStream)
		{
			mAudioManager.setSpeakerphoneOn(true);
		}
		
		// Calls already exist when a second call rings, so the in-call solo is dropped for the
		// ring stream to be heard.
		if(mController.getPhoneCtrl().getEvents().getCallCount() > 0)
		{
			mAudioManager.setStreamSolo(getInCallStream(), false);
		}

        if(!Utils.isTabletApp())
        {
        	mAudioManager.setStreamSolo(ringtoneStream, true);
        }
		requestAudioFocus();

        mController.getPhoneCtrl().getEvents().onAudioStreamChanged(ringtoneStream);

        if(Utils.getDevice().getManufacturer() == Device.EManufacturer.Amazon)
        {
            // Only RINGER_MODE_NORMAL raises the ring stream to its maximum; silent and vibrate
            // modes are left as the user set them.
            switch (mAudioManager.getRingerMode()) 
            {
                case AudioManager.RINGER_MODE_NORMAL:
                {
                	int streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                	mAudioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_ALLOW_RINGER_MODES);
                    break;	
                }
            }
        }

        return ringtoneStream;
    }

    /**
     * Un-solos the ringtone stream, then decides by outcome and active calls. Declined with no
     * confirmed or held call: drops focus, reports the default stream and may restore the speaker.
     * Declined with such a call: reapplies that call's audio. Accepted: mAudioStateSaved stays
     * set, so the call path's saveAudioState keeps the pre-ringtone speaker state.
     */
    public void restoreAudioAfterRingtone(boolean callAccepted) {
        if (ringtoneAudioInited) 
        {
            mAudioManager.setStreamSolo(getRingtoneStream(), false);

            ArrayList<CallData> tCalls = mController.getPhoneCtrl().getEvents().getCallListCopy();
            int activeCallCount=0;
            for(CallData tCallData : tCalls) {
                if((tCallData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) || (tCallData.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD)) {
                    activeCallCount++;
                    // The break stops at the first confirmed or held call, so activeCallCount is
                    // only ever 0 or 1.
                    break;
                }
            }

            if (!callAccepted) 
            {
                if (activeCallCount==0) 
                {
                    releaseAudioFocus();

                    mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.USE_DEFAULT_STREAM_TYPE);

                    // The speaker is left untouched during a native call or once call audio is set
                    // up, since routing then belongs to that call.
                    if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging()) 
                    {
                    }
                    else if(mCallAudioInited)
                    {
                    }
                    else
                    {
                        setSpeakerphoneOn(mSpeakerSave);
                    }
                    
                    // Clearing the saved state here lets the next ringtone or call capture the
                    // speaker again.
                    mSpeakerSave = false;
                    mAudioStateSaved=false;
                }
                else
                {
                    setAudioModeForCall();
                    setAudioOutput();
                    mAudioManager.setStreamSolo(getInCallStream(), true);
                }
            }
            
            ringtoneAudioInited = false;
        }
    }

    /**
     * Cancels any pending restore, saves the mic mute state for restoreAudioDevice and un-solos
     * the in-call stream so the native call can be heard.
     */
    public void releaseAudioDeviceForNative() {
        mWaitCounter = 0;
        mHandler.removeCallbacks(restoreAudioDevice);

        CallManager callManager = CallManager.getInstance();
        if(callManager != null) {
            mInternalMicState = callManager.isMicrophoneMuted();
            mInternalMicStateSaved = true;
        }

        if(mController.getPhoneCtrl().getEvents().getCallCount() > 0) {
            mAudioManager.setStreamSolo(getInCallStream(), false);
        }
    }

    /**
     * Clears the retry count and replaces any pending restore with a fresh run.
     */
    public void restoreAudioDeviceAfterNative() {
        mWaitCounter = 0;
        mHandler.removeCallbacks(restoreAudioDevice);
        mHandler.post(restoreAudioDevice);
    }

    /**
     * Polls every 100 ms while the mode is MODE_IN_CALL or MODE_RINGTONE, up to 100 tries. Once
     * the call list is empty, the native device is detached and polling stops. Otherwise it
     * reattaches the device, restores mic mute and resumes calls held for the native call. For
     * example, a mode that turns normal after 350 ms restores on the fifth run, with mWaitCounter
     * at 4.
     */
    Runnable restoreAudioDevice = new Runnable() {
        public void run() {
            if((AudioManager.MODE_IN_CALL == mAudioManager.getMode() || AudioManager.MODE_RINGTONE == mAudioManager.getMode()) && mWaitCounter < 100) {
                if(mController.getPhoneCtrl().getEvents().getCallListCopy().size() == 0) {
                    Log.v(TAG, "Calls cleared. Done1");
                    SipStackManager.getInstance().getSoundMgr().setNoDevice();
                } else {
                    mWaitCounter++;
                    Log.v(TAG, "Native phone not finished audio device clean up. Waiting 100ms...");
                    mHandler.postDelayed(restoreAudioDevice, 100);
                }
            } else {
                if(mController.getPhoneCtrl().getEvents().getCallListCopy().size() == 0) {
                    Log.v(TAG, "Calls cleared. Done2");
                    SipStackManager.getInstance().getSoundMgr().setNoDevice();
                } else {
                    Log.v(TAG, "Native phone released audio device. Restoring audio for call");
                    if(Utils.getDevice().getModel() == EModel.GoogleNexus5) {
                        // On this model the device is detached and the thread waits one second
                        // before reattaching; that sleep blocks the handler's thread.
                        SipStackManager.getInstance().getSoundMgr().setNoDevice();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                    SipStackManager.getInstance().getSoundMgr().setDevice();
                    if(mInternalMicStateSaved) {
                        CallManager callManager = CallManager.getInstance();
                        if(callManager != null) {
                            callManager.setMicrophoneMute(mInternalMicState);
                            // Cleared only when a CallManager exists, so otherwise the saved mute
                            // stays pending.
                            mInternalMicStateSaved = false;
                        }
                    }

                    // Resume calls that were put on hold because of the native call
                    ArrayList<CallData> tCalls = mController.getPhoneCtrl().getEvents().getCallListCopy();
                    for(CallData tCallData : tCalls) {
                        if(tCallData.getForcedHoldByNativeCall()) {
                            // The flag is cleared before resume, so a later run does not resume
                            // the same call twice.
                            tCallData.setForcedHoldByNativeCall(false);
                            mController.getPhoneCtrl().getEvents().resume(tCallData.getCallId());
                        }
                    }
                }
            }
        }
    };
    
	/**
	 * Starts from the MicrophoneGain setting and doubles it on the two models checked first. On
	 * the next two models at API 19 or lower it is multiplied by 8 with a wired headset and
	 * divided by 8 without. For example, a setting of 1.0 on one of those two without a headset
	 * returns 0.125.
	 */
	public float getMicrophoneGain()
	{
		float microphoneGain = mSettingsCtrl.getFloat(ESetting.MicrophoneGain);

		if(Utils.isSamsung()) 
		{
		    if(Utils.getDeviceModel().toUpperCase().equals("GT-I9100")) {
		            microphoneGain *= 2;
		    }
		} else {
		    if(Utils.getDevice().getModel() == EModel.HtcOne) {
		        microphoneGain *= 2;
		    }
		}
		
        if(Utils.getDevice().getModel() == EModel.GoogleNexus4 ||
           Utils.getDevice().getModel() == EModel.GoogleNexus5) {
            if(Utils.getApiLevel() <= Build.VERSION_CODES.KITKAT) {
                if(isWiredHeadsetOn()) {
                    microphoneGain *= 8.0f;
                } else {
                    microphoneGain /= 8.0f;
                }
            }
        }

		return microphoneGain;
	}
	
	/**
	 * Pushes the adjusted gain to the native layer only for the models and API range where
	 * getMicrophoneGain applies its headset factor.
	 */
	public void adjustMicrophoneGain()
	{
        if(Utils.getDevice().getModel() == EModel.GoogleNexus4 ||
           Utils.getDevice().getModel() == EModel.GoogleNexus5) {

            if(Utils.getApiLevel() <= Build.VERSION_CODES.KITKAT) {
                SipMain_swig.setMicrophoneGain(getMicrophoneGain());
            }
        }
	}

	/**
	 * Scales the SpeakerGain setting: doubled on one model, times 4 on another, times 8 on a third
	 * when a wired headset is in. A model matches at most one check, so the factors never stack; a
	 * setting of 1.0 on the third model returns 8.0 with a headset and 1.0 without.
	 */
	public float getSpeakerGain()
	{
		float speakerGain = mSettingsCtrl.getFloat(ESetting.SpeakerGain);

		if (Utils.getDevice().getModel() == EModel.HtcOne) {
            speakerGain *= 2;
        }

        if (Utils.getDevice().getModel() == EModel.GoogleNexus4) {
            speakerGain *= 4;
        }

        if (Utils.getDevice().getModel() == EModel.SamsungGlaxyS1 &&
            isWiredHeadsetOn())
        {
            speakerGain *= 8;
        }

        return speakerGain;
	}

	/**
	 * Only the model whose gain depends on the headset gets it pushed to the native layer here.
	 */
	public void adjustSpeakerGain()
	{
        if (Utils.getDevice().getModel() == EModel.SamsungGlaxyS1) {
            SipMain_swig.setSpeakerGain(getSpeakerGain());
        }
	}
}
