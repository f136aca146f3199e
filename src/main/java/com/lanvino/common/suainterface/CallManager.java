/*
 * Bridges call control to the native SIP stack bindings and passes stack events back to listeners.
 * Commands such as dial, hold, transfer, DTMF, recording and the audio test call straight into
 * CallManager_swig. Stack callbacks build fresh CallData snapshots and post them to mCallHandler,
 * whose handleMessage fires the attached ICallStateObserver or ILogObserver listeners on that
 * handler's thread. The single instance from getInstance reads settings and phone state through
 * the static controller, so setController has to run before first use for saved values to be seen.
 * A second part tracks up to two calls that receive on-hold tones or music, in mFirstMoHcallId and
 * mSecondMoHcallId, and drives them with Timer tasks.
 */
package com.lanvino.common.suainterface;

import android.content.res.AssetManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IGenericContext by handing itself out from getGenericContext and running posted work
 * on mCallHandler.
 */
public class CallManager implements IGenericContext, ICallManager, IObservable<ICallStateObserver> {
	
	/**
	 * Positions in the list filled by getCallStatistic. They follow the order of the eight values
	 * in the native stat array: transmit figures first, then receive figures.
	 */
	public final static int TX_PKG = 0;
	public final static int TX_LOSS = 1;     
	public final static int TX_REORDER = 2;
	public final static int TX_JITTER = 3;     
	public final static int RX_PKG = 4;     
	public final static int RX_LOSS = 5;
	public final static int RX_REORDER = 6;
	public final static int RX_JITTER = 7;
	
    /**
     * Inclusive bounds for transmit gain levels. The constructor raises saved values below 1 to
     * the minimum, and setTxLevel rejects any level outside 1..10.
     */
    public static final int        AUDIOGAIN_MIN_LEVEL   = 1;
    public static final int        AUDIOGAIN_MAX_LEVEL   = 10;
    
    /**
     * What-codes for mCallHandler. Each case in its handleMessage turns one of these into an
     * observer notification.
     */
    private static final int MSG_CALL_STATE = 1;
    private static final int MSG_OUTGOING_CALL = 2;
    private static final int MSG_INCOMING_CALL = 3;
    private static final int MSG_CALL_VIDEO_STATE = 4;
    private static final int MSG_CALL_LOG = 5;
    private static final int MSG_INCOMING_DTMF = 6;
    
    /**
     * Only mUiHandler handles this code. That handler logs any other code as unknown.
     */
    private static final int MSG_DISPLAY_MESSAGE = 101;
    
    /**
     * Size of the per-call recording flag arrays. The recording methods therefore accept call ids
     * 0 to 3 and log any other id as invalid.
     */
    private static final int MAX_CALLS = 4;
    
    private static final String LOG_TAG = "CallManager";
    
    /**
     * Tone timing used by getTonesLength, which computes (2*toneOn + toneOff +
     * onHoldInterval)/1000 and truncates it to whole seconds: 1 with these values. BaseInterval
     * and InitialDelay are delays in seconds; startCoHPlayerWithDelay multiplies them by 1000.
     */
    static int toneOn = 200;
    static int toneOff = 200;
    static int onHoldInterval = 1000;
    static int BaseInterval = 5;
    static int InitialDelay = 1;
	
	/**
	 * Set by a successful dial. The next MSG_CALL_STATE for a call whose id differs from
	 * mDialedWithVideoPrevCallId marks that call for automatic video capture and clears both
	 * fields. A previous id of -1 means no call existed when dialing.
	 */
	private boolean   mDialedWithVideo     = false;
	private int       mDialedWithVideoPrevCallId = -1;
	
	/**
	 * Set when advisePlayerOnHoldStart takes the announcement path. scheduleHoldPlayerReplay
	 * clears it after asking for one further player start, so that extra start happens once per
	 * hold.
	 */
	private static boolean _onHoldPlayerDoubleTalk = false;

	/**
	 * Passed with toneOn and toneOff to the native tone generator in startCallOnHoldTones.
	 */
	static int onHoldFreq1 = 850;
	static int onHoldFreq2 = 850;
	
	/**
	 * Single instance created by getInstance and dropped by destroy.
	 */
	private static CallManager mInstance = null;
    /**
     * Static so that the constructor and the static helpers can reach it. Every lookup through
     * getSettingsController or getPhoneController yields null until setController supplies it.
     */
    private static IController mController;
    /**
     * Feature switches for the on-hold logic. Each hold method first tests native interruption or
     * send-music, so with both false neither the player nor the tones are driven. With the values
     * set here, the native-interruption branches are skipped.
     */
    private static boolean gFeatureMusicOnHold = true;
    private static boolean gFeatureNativeCallInterruption = false;
    private static boolean gFeatureSendMusicOnHold = true;

    static {
    	// The native libraries must be loaded before any CallManager_swig or SipMain_swig call.
    	// This block runs once, when the class is initialised and before any constructor.
    	Utils.loadCPLibraries();
    }

    private CallManager() {
        Log.i(LOG_TAG, "CallManager Constructor");
        Log.i(LOG_TAG, "CallManager calling setGlobalReference");
        // Registers this instance with the native side, which lets stack events reach the callback
        // methods below. A new instance created after destroy registers itself again.
        SipMain_swig.CallManager_setGlobalReference(this);

        // Load the saved transmit gain of each capture device; fall back to the minimum level
        ISettingsCtrlActions mSettings = getSettingsController();
        // txLevels is already allocated here, because field initialisers run before the
        // constructor body even though the field is declared further down. Example: a stored main
        // gain of 0 becomes 1, and a stored 7 stays 7. With no settings controller, every device
        // gets 1.
        for (int i = 0; i < AudioCaptureDevice.values().length; i++) {
            if (mSettings == null) {
                txLevels[i] = AUDIOGAIN_MIN_LEVEL;
                continue;
            }
            ESetting gainSetting;
            // Maps devices to settings by ordinal. MIC and HEADSET have their own keys, and every
            // other device uses the Bluetooth gain key.
            if (AudioCaptureDevice.MIC.ordinal() == i) {
                gainSetting = ESetting.AudioGainMain;
            } else if (AudioCaptureDevice.HEADSET.ordinal() == i) {
                gainSetting = ESetting.AudioGainHeadphone;
            } else {
                gainSetting = ESetting.AudioGainBluetooth;
            }
            int level = mSettings.getInt(gainSetting);
            txLevels[i] = (level > 0) ? level : AUDIOGAIN_MIN_LEVEL;
        }

        // The Boolean elements start as null. isCallRecordingActive unboxes them and
        // stopCallRecordingAll compares them with true, so each slot must be set to false before
        // any recording call, or those calls would throw.
        for (int i = 0; i < callRecordingActive.length; i++) {
            callRecordingActive[i] = false;
            callRecordingPaused[i] = false;
        }
        prevCallRecordingFilePath = null;

        // Copies the hold and interrupt audio assets into app storage, so that later player setup
        // finds hold.wav and interrupt.wav there.
        setMusicOnHoldResource();
    }

    /**
     * Creates the instance on the first call. The thread making that call is the one whose looper
     * mCallHandler and mUiHandler use, since both are built with the no-argument Handler
     * constructor during construction.
     */
    public static CallManager getInstance() {
        Log.i(LOG_TAG, "getInstance");
        if (mInstance == null) {
            mInstance = new CallManager();
        }
        return mInstance;
    }
    
    /**
     * Must be called before the first getInstance for the constructor to read saved gains. Takes
     * the concrete Controller but stores it as IController.
     */
    public static void setController(Controller ctrl) {
    	mController = ctrl;
    }
    
    private ISettingsCtrlActions getSettingsController() {
    	return (mController != null)? mController.getSettingsCtrl().getEvents() : null;
    }
    
    public IPhoneCtrlEvents getPhoneController() {
    	return (mController != null)? mController.getPhoneCtrl().getEvents() : null;
    }
    
    /**
     * Drops only the static reference. The next getInstance builds a fresh instance, which reloads
     * gains, resets recording flags, copies the assets and registers with the native side again.
     * Timers of the old instance are not touched here.
     */
    public static void destroy() {
        Log.i(LOG_TAG, "destroy");
        if (mInstance != null) {
            mInstance = null;
        }
    }

    
    public boolean startRingback(int call_id) {
		return CallManager_swig.sendRinging(call_id);
	}
    
	private Timer mCallFailedRingTimer = null;
	
    /**
     * Starts the native failure tone on every call. Only a call made with no pending timer
     * schedules the automatic stop 2000 ms later. A second call while the timer exists restarts
     * the tone without moving the stop time.
     */
    public void startCallFailedRing() {
    	CallManager_swig.callFailedStart();
    	
    	if (mCallFailedRingTimer != null) {
			Log.w(LOG_TAG, "mCallFailedRingTimer already created!");
		}
		else {
			mCallFailedRingTimer = new Timer();
	    	// The task runs on the Timer's own thread, not on the handler thread. It calls
	    	// stopCallFailedRing, which also discards this timer so that the next start can
	    	// schedule a new one.
	    	mCallFailedRingTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Stop the call failed ring after two seconds.
						stopCallFailedRing();
					}
				}, 2000);
		}
    }
    
    /**
     * Works with or without a pending timer. The native stop is always sent, and any timer is
     * purged, cancelled and cleared.
     */
    public void stopCallFailedRing() {
    	CallManager_swig.callFailedStop();
    	
    	if (mCallFailedRingTimer != null) {
    		mCallFailedRingTimer.purge();
	    	mCallFailedRingTimer.cancel();
	    	mCallFailedRingTimer = null;
    	}
    }
    
    /**
     * Scans a copy of the phone controller's call list and returns the first call in
     * STATE_CONFIRMED, or null when there is none. The order of the copied list decides which call
     * wins when several are connected.
     */
    public CallData getActiveCall() {

		ArrayList<CallData> calls = getPhoneController().getCallListCopy();

		for (CallData call : calls) {
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
				return call;
		}

		return null;
	}

	/**
	 * Same scan for STATE_ON_HOLD. The delayed tone task uses it to pick the call that gets hold
	 * tones.
	 */
	public CallData getCallOnHold() {

		ArrayList<CallData> calls = getPhoneController().getCallListCopy();

		for (CallData call : calls) {
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD)
				return call;
		}

		return null;
	}

    public boolean answerCall(int call_id, boolean video_end, boolean offerVideo) {
    	return CallManager_swig.answer(call_id, video_end, offerVideo);
    }
    
    public boolean holdCall(int call_id) {
    	return holdCall(call_id, false);
    }
    
    /**
     * oldStyle is passed to the native hold as 1 or 0. Returns false only when the native call
     * reports failure, which is logged as a hold in progress.
     */
    public boolean holdCall(int call_id, boolean oldStyle) {
   
        boolean status = true;
        Log.d(LOG_TAG, "Holding call!");
        Log.printlnSimplified(4, "Call", "Holding call");
		
		if (!CallManager_swig.hold(call_id, oldStyle ? 1 : 0)) {
			Log.d(LOG_TAG, "Call hold in progress!");
			Log.printlnSimplified(4, "Call", "Call hold in progress");
			status = false;
		}
        
        return status;
    }
    
	/**
	 * Fills t only when the native stat init for the audio or video stream succeeds and t is
	 * non-null. Values are inserted with add(index, value) in index order 0..7, so t should be
	 * empty for each value to land at its TX_ or RX_ constant. Elements already in t end up after
	 * the eight new ones. The init call is made even when t is null.
	 */
	public boolean getCallStatistic(int call_id, List<Integer> t, boolean video) {
		boolean rc = false;
		boolean init = video ? CallManager_swig.initVideoStat(call_id) : CallManager_swig.initCallStat(call_id);
		if (init && t != null) {
			int[] statParams = CallManager_swig.getCallStatParams(video);
			t.add(TX_PKG, statParams[0]);
			t.add(TX_LOSS, statParams[1]);
			t.add(TX_REORDER, statParams[2]);
			t.add(TX_JITTER, statParams[3]);
			t.add(RX_PKG, statParams[4]);
			t.add(RX_LOSS, statParams[5]);
			t.add(RX_REORDER, statParams[6]);
			t.add(RX_JITTER, statParams[7]);
			rc = true;
		}
		return rc;
	}
	
    public boolean resumeCall(int call_id) {
        Log.d(LOG_TAG, "Resuming call!");
    	return CallManager_swig.resume(call_id);
    }
    
    public boolean transferCall(int call_id, String sipUri) {
    	return CallManager_swig.transfer(call_id, sipUri);
    }
    
    public boolean transferWithReplaces(int call_id1, int call_id2) {
    	return CallManager_swig.transferReplaces(call_id1, call_id2);
    }
    
    /**
     * Returns false only for a negative native result, which is logged. Zero and positive results
     * count as success.
     */
    public boolean connectCallMedia(int call_id1, int call_id2) {
    	boolean rc = true;
    	int res = CallManager_swig.connectConference(call_id1, call_id2);
    	if (res < 0) {
            Log.d(LOG_TAG, "connectConference failed " + res);
            rc = false;
        }
    	
    	return rc;
    }
    
    /**
     * RFC selects the 2833 sender and INBAND the in-band sender. Any other value, null included,
     * goes to the INFO sender.
     */
    public boolean sendDtmf(int call_id, String ch, EDtmfType type) {
		if (type == EDtmfType.RFC)
			return CallManager_swig.sendDtmf2833(call_id, ch);
		else if (type == EDtmfType.INBAND)
			return CallManager_swig.send_DtmfInband(call_id, ch);
		else
			return CallManager_swig.sendDtmfInfo(call_id, ch);
	}

    public int hangupCall(int call_id) {
    	return CallManager_swig.CallManager_hangup(call_id);
    }
    
    public boolean hangupCallBusy(int call_id) {
    	return CallManager_swig.hangupBusy(call_id);
    }
    
    public boolean rejectCall(int call_id, int code, String reason) {
    	return CallManager_swig.rejectCall(call_id, code, reason);
    }
        
    @Override
    public boolean hangupAllCalls() {
    	return CallManager_swig.hangupAll();
    }
    
    public void setMicrophoneMute(boolean on_off) {
    	CallManager_swig.setMicMute(on_off);
    }
    
    public void toggleMicrophoneMute() {
    	CallManager_swig.toggleMicMute();
    }
    
    public boolean isMicrophoneMuted() {
    	return CallManager_swig.isMicMute();
    }
    
    public void changeOutputVolume(float ratio) {
    	CallManager_swig.changeVolume(ratio);

    }

    /** Indicates whether a call recording is active for each call */
    private Boolean [] callRecordingActive = new Boolean[MAX_CALLS];
    /** Indicates whether a call recording is paused for each call */
    private Boolean [] callRecordingPaused = new Boolean[MAX_CALLS];
    /** File path last handed to the recorder */
    private String prevCallRecordingFilePath;

    /**
     * Initialize call recording service
     * @return true if recording folder was created
     */
    public boolean initializeCallRecordingStorage() {
    	// Returns false without touching folders when storage is unavailable. Otherwise returns
    	// the folder-creation result, which startCallRecording needs to be true before it records.
    	boolean retVal = false;
    	//
    	// Make sure the external storage is mounted.
    	if (RecordingUtils.isStorageAvailable()) {
    		retVal = RecordingUtils.createRecordingFolder();
    	}
    	else {
            Log.e(LOG_TAG, "External storage is not available, call recording is disabled");
    	}
    	return retVal;
    }
    
    /**
     * Update file name for call recording of specified call.
     * @param callID
     */
    public void updateCallRecordingFileName(int callID) {
    	// File names are per call, but the recorder state queried here has no call id. Example:
    	// while recording to call 0's file, a call with id 1 produces a different path, so
    	// recording stops, the name becomes call 1's file, and recording starts again.
    	if (callID >= 0 && callID < callRecordingActive.length) {
            Log.d(LOG_TAG, "updateCallRecordingFileName() callID: " + callID);
            //
            // If we are already recording and the file name changes, stop the
            // current recording, set the new file name and start recording again
            // to that file.
            String filePath = RecordingUtils.getTempFileAbsolutePath(callID);
            boolean restartRecording = false;
            // A null previous path means no name has been handed to the recorder yet. In that case
            // nothing is restarted, even if the recorder is running.
            if (CallManager_swig.isRecordingActive() &&
            		(prevCallRecordingFilePath != null && filePath.equals(prevCallRecordingFilePath) == false)) {
                CallManager_swig.stopRecording();
                restartRecording = true;
            }

            CallManager_swig.setRecordingFileName(filePath);
            prevCallRecordingFilePath = filePath;

            if (restartRecording) {
                CallManager_swig.startRecording();
            }
    	}
    	else {
            Log.e(LOG_TAG, "updateCallRecordingFileName() invalid callID: " + callID);
    	}
    }

    /**
     * Starts recording of the call.
     * @param callID
     */
    public void startCallRecording(int callID) {
    	// Does nothing if this call is already flagged or if storage setup fails. The native
    	// recorder starts only if it is not already running. Both flags then copy the native
    	// state, so a failed start leaves the call flagged inactive and a later start can retry.
    	if (callID >= 0 && callID < callRecordingActive.length) {
            Log.d(LOG_TAG, "startCallRecording() callID: " + callID);
	        if (!isCallRecordingActive(callID)) {
	        	if (initializeCallRecordingStorage()) {
                    updateCallRecordingFileName(callID);
	                if (!CallManager_swig.isRecordingActive()) {
	               	    CallManager_swig.startRecording();
	                }
	                callRecordingActive[callID] = CallManager_swig.isRecordingActive();
	                callRecordingPaused[callID] = CallManager_swig.isRecordingPaused();
	             }
	        }
	        else {
	            Log.w(LOG_TAG, "startCallRecording() recording already started");
	        }
    	}
    	else {
            Log.e(LOG_TAG, "startCallRecording() invalid callID: " + callID);
    	}
    }

    /**
     * Stops recording of the call
     * @param callID
     */
    public void stopCallRecording(int callID) {
    	if (callID >= 0 && callID < callRecordingActive.length) {
            Log.d(LOG_TAG, "stopCallRecording() callID: " + callID);
            // Stops the one native recorder even when other calls are flagged, then copies the
            // native state into this call's flags only. Other calls keep their cached flags.
            if (isCallRecordingActive(callID)) {
                CallManager_swig.stopRecording();
                callRecordingActive[callID] = CallManager_swig.isRecordingActive();
                callRecordingPaused[callID] = CallManager_swig.isRecordingPaused();
            }
            else {
                Log.w(LOG_TAG, "stopCallRecording() recording not active");
            }
    	}
    	else {
            Log.e(LOG_TAG, "stopCallRecording() invalid callID: " + callID);
    	}
    }

    /**
     * Stops all call recordings
     */
    public void stopCallRecordingAll() {
    	// Goes through stopCallRecording for each flagged id, so each flagged id stops the
    	// recorder and refreshes its own flags.
    	for (int i=0; i<callRecordingActive.length; ++i) {
    		if (callRecordingActive[i] == true) {
    			stopCallRecording(i);
    		}
    	}
    }

    
    /**
     * Pauses recording of the call
     * @param callID
     */
    public void pauseCallRecording(int callID) {
    	// Only a call flagged active can pause. The paused flag then mirrors the native recorder,
    	// and the active flag is left as it is.
    	if (callID >= 0 && callID < callRecordingPaused.length) {
            Log.d(LOG_TAG, "pauseCallRecording() callID: " + callID);
            if (isCallRecordingActive(callID)) {
                CallManager_swig.pauseRecording();
                callRecordingPaused[callID] = CallManager_swig.isRecordingPaused();
            }
            else {
                Log.w(LOG_TAG, "pauseCallRecording() recording not active");
            }
    	}
    	else {
            Log.e(LOG_TAG, "pauseCallRecording() invalid callID: " + callID);
    	}
    }

    /**
     * Resumes recording of the call
     * @param callID
     */
    public void resumeCallRecording(int callID) {
    	// First points the recorder back at this call's file, which restarts it if another call's
    	// file was current. If the recorder has stopped in the meantime it is started rather than
    	// resumed. Both flags then mirror the native state.
    	if (callID >= 0 && callID < callRecordingPaused.length) {
            Log.d(LOG_TAG, "resumeCallRecording() callID: " + callID);
            if (isCallRecordingActive(callID)) {
                updateCallRecordingFileName(callID);
                if (CallManager_swig.isRecordingActive()) {
                    CallManager_swig.resumeRecording();
                }
                else {
                    CallManager_swig.startRecording();
                }
                callRecordingActive[callID] = CallManager_swig.isRecordingActive();
                callRecordingPaused[callID] = CallManager_swig.isRecordingPaused();
            }
            else {
                Log.w(LOG_TAG, "resumeCallRecording() recording not active");
            }
    	}
    	else {
            Log.e(LOG_TAG, "resumeCallRecording() invalid callID: " + callID);
    	}
    }

    /**
     * Returns current state of recording a call
     * @param callID
     * @return true if recording is active for the call, false otherwise
     */
    public boolean isCallRecordingActive(int callID) {
    	// Reads only the cached flag, not the native recorder. Out-of-range ids log an error and
    	// report false.
    	boolean active = false;
    	if (callID >= 0 && callID < callRecordingActive.length) {
    		active = callRecordingActive[callID];
    	}
    	else {
            Log.e(LOG_TAG, "isCallRecordingActive() invalid callID: " + callID);
    	}
    	return active;
    }

    /**
     * Returns current state of recording a call
     * @param callID
     * @return true if recording paused
     */
    public boolean isCallRecordingPaused(int callID) {
    	boolean paused = false;
    	if (callID >= 0 && callID < callRecordingPaused.length) {
    		paused = callRecordingPaused[callID];
    	}
    	else {
            Log.e(LOG_TAG, "isCallRecordingPaused() invalid callID: " + callID);
    	}
    	return paused;
    }

    /**
     * Checks state of call recording
     * @return true if recording is active, false otherwise
     */
    public boolean isCallRecordingActive() {
        // Queries the native recorder directly, unlike the per-call overload, which reads cached
        // flags.
        return CallManager_swig.isRecordingActive();
    }

    /**
     * Checks state of call recording
     * @return true if recording paused
     */
    public boolean isCallRecordingPaused() {
        return CallManager_swig.isRecordingPaused();
    }

    /**
     * Returns current microphone level.
     * 
     * @return current microphone level in dB
     */
    public int getCurrentMicrophoneLevelDb() {
    	return CallManager_swig.getMicrophoneLevelDb();
    }

    /**
     * Returns current speaker level.
     * 
     * @return current speaker level in dB
     */
    public int getCurrentSpeakerLevelDb() {
    	return CallManager_swig.getSpeakerLevelDb();
    }
    
    /**
     * Returns max level of microphone.
     * @return max number of dB
     */
    public int getMaxMicrophoneLevelDb() {
    	return CallManager_swig.getMicrophoneMaxLevelDb();
    }

    /**
     * Returns max level of speaker.
     * @return max number of dB
     */
    public int getMaxSpeakerLevelDb() {
    	return CallManager_swig.getSpeakerMaxLevelDb();
    }
    
    /**
     * Result codes: 1 when the native makeCall returns 0 or more; 0 for the cellular block or a
     * native -1; the native value itself when it is below -1. Example: status -1 gives 0, status
     * -5 gives -5, and status 2 gives 1.
     */
    public int dial(String dialString, String nickname, boolean enableVideo) {
    	Log.i(LOG_TAG, "dial: " + dialString+ " using "+ nickname + (enableVideo ? " video call" : " audio call"));
    	Log.printlnSimplified(4, "Call", "dial: " + dialString+ " using "+ nickname + (enableVideo ? " video call" : " audio call"));
    	
    	//
    	// Remember the dial parameters so the call can be redialed as AVP.
        mFallBackSipUri = dialString;
        mFallBackNickname = nickname;
        mFallBackEnableVideo = enableVideo;
    	
    	// The fallback parameters are stored before any check. Even a blocked or failed dial
    	// therefore becomes the target of a later AVP redial from OnCallState. The stack is
    	// skipped only when all four conditions hold: the settings flag is on, Wi-Fi is off,
    	// mobile data is on, and is3GVoIPAllowed refuses.
    	int rc = 0; // Fail
    	ISettingsCtrlActions settingsCtrl = getSettingsController();
    	// Genband users may only call over a cellular connection when VoIP on cell is allowed.
    	if (	(settingsCtrl != null && settingsCtrl.genbandEnabled()) && 
    			(Utils.isWifiEnabled() == false && Utils.isMobileNetworkEnabled()) &&
    			(	is3GVoIPAllowed(false) == false    )) {
    		Log.w(LOG_TAG, "3G calls are not allowed!");
    		rc = 0;
    	}
    	else {
	    	// forceHoldOnRinging is the inverse of the held-only-when-native-connected setting.
	    	// When it is set, a native call that is only ringing is enough to route audio to the
	    	// null device. A native call in progress always is.
	    	boolean forceHoldOnRinging = false;
	    	if (settingsCtrl != null) {
	    		forceHoldOnRinging = !settingsCtrl.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
	    	}
			IPhoneCtrlEvents phoneCtrl = getPhoneController();
			boolean isNativeCallRinging = false;
			boolean isNativeCallInProgress = false;
			if (phoneCtrl != null) {
				isNativeCallRinging = phoneCtrl.isNativeCallRinging();
				isNativeCallInProgress = phoneCtrl.isNativeCallInProgress();
			}
			// The sound device is chosen before makeCall. The new call therefore starts on the
			// null device while a native phone call owns the audio, and on the real device
			// otherwise.
			if (   (forceHoldOnRinging && isNativeCallRinging)
					|| isNativeCallInProgress){
				SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
				mSoundMgr.setNullDevice();
			}else{
		    	SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		    	mSoundMgr.setDevice();
			}
			int status = CallManager_swig.makeCall(dialString, nickname, enableVideo);
	
			// On failure the device is released only when no calls are listed. A failed extra dial
			// therefore does not cut the audio of calls already running.
			if (status < 0) {
				if (getPhoneController().getCallListCopy().size() < 1) {
					SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
					mSoundMgr.setNoDevice();
				}
	
				if (status >= -1) {
					rc = 0;
				}
				else {
					rc = status;
				}
			}
			else {
							
		        // Records the video intent and the id of the first call already in the list.
		        // mCallHandler can then recognise the first state event for a different call and
		        // mark that call for automatic video capture.
		        mDialedWithVideo = enableVideo;
		        mDialedWithVideoPrevCallId = -1;
		        if (getPhoneController().getCallCount() > 0) {
		        	mDialedWithVideoPrevCallId = getPhoneController().getCallListCopy().get(0).getCallId();
		        }
		        rc = 1;
			}
    	}
		
		return rc;
    }
    
    public boolean getVideoRxProcessed(){
    	return CallManager_swig.getVideoRxProcessed();
    	
    }
    
    public boolean getRxProcessed(){
    	return CallManager_swig.getRxProcessed();
    }
    
    

	public boolean callDisposition(int callId, int mode, String pushCellNumber) {
		return CallManager_swig.callDisposition(callId, mode, pushCellNumber);
	}
    
	/**
	 * The push number is forwarded only for the pushCell mode, compared by enum ordinal. Every
	 * other mode sends null.
	 */
	public boolean incomingCallDisposition(int callId, int mode, String pushCellNumber) {
		return CallManager_swig.callDisposition(callId,
												mode,
												mode == ECallDispositionMode.pushCell.ordinal() 
												? pushCellNumber 
													: null);
	}
    
    /**
     * Posts an outgoing call notification for the given number
     */
    public void makeOutboundCall(String GsmCallNumber, String Nickname){
    	  Log.i(LOG_TAG, "makeOutboundCall: " +GsmCallNumber );
          Log.printlnSimplified(4, "Call", "makeOutboundCall: " +GsmCallNumber );
     	  
     	  // Does not dial. Posts MSG_OUTGOING_CALL with call id -1 and the number, and
     	  // mCallHandler then notifies observers with STATE_ATTEMPT_OUTCALL.
     	  Message msg = mCallHandler.obtainMessage(MSG_OUTGOING_CALL, -1, 0);
          msg.obj = GsmCallNumber;
          mCallHandler.sendMessage(msg);
    }
    
    /**
     * Always returns true; the native disconnect result is not checked.
     */
    public boolean splitConference(int call_id, int call_id2) {
    	Log.d(LOG_TAG, "splitConference: " + call_id + " " + call_id2);
    	Log.printlnSimplified(4, "Call", "splitConference: " + call_id + " " + call_id2);
    		
    		CallManager_swig.disconnectFromConference(call_id, call_id2);
    	
    	return true;
    }
    
    /**
     * Notifies observers directly on the caller's thread, not through mCallHandler, using a
     * placeholder CallData with id -1 and an empty URI.
     */
    public void resetCalls() {
    	CallData callData = new CallData(-1, "");
		fireOnCallStateChange(ICallStateObserver.ECallStates.STATE_RESET, callData);
    }

    

    /**
     * Returns true only when settings exist, the global VoIP setting is on, and the primary
     * account allows both 3G and VoIP calls. Any missing object yields false. mController is known
     * to be non-null inside the else branch, because the settings controller comes from it.
     */
    private boolean is3GVoIPAllowed(boolean silentAlert) {
	    	boolean result = false;
	    	
	    	ISettingsCtrlActions settings = getSettingsController();
			if (settings == null) {
				Log.e(LOG_TAG, "settings is null!");
			}
			else {
		    	
				boolean globalSettingAllowsVoIP = settings.getBool(ESetting.AllowVoipCalls);
		    	if (globalSettingAllowsVoIP == false) {
		    		Log.i(LOG_TAG, "VoIP on Cell is not allowed!");
		    	}
		    	else {
			    	IAccountsCtrlActions accountCtrl = mController.getAccountsCtrl().getEvents();
			    	if (accountCtrl != null) {
				    	Account primAcc = accountCtrl.getPrimaryAccount();
				    	if (primAcc != null) {
				    		boolean primaryAccAllow3G = primAcc.getAllow3gCallAcc();
				    		if (primaryAccAllow3G == false) {
					    		Log.w(LOG_TAG, "Using 3G is not enabled!");
					    		result = false;
					    	}
					    	else {
					    		boolean primaryAcc3GVoIPEnabled = primAcc.getAllowVoipCallAcc();
					    		if (primaryAcc3GVoIPEnabled == false) {
						    		Log.i(LOG_TAG, "VoIP on Cell is not allowed on this account!");
						    		result = false;
					    		}
					    		else {
					    			result = true;
					    		}
					    	}
				    	}
				    	else {
				    		Log.w(LOG_TAG, "No primary account!");
				    	}
			    	}
			    	else {
			    		Log.e(LOG_TAG, "accountCtrl is null!");
			    	}
		    	}
			}
			
	    	return result;
	}




    // callbacks        


	/**
	 * This is Sua receiver for call changing state
	 * 
	 * @param status
	 *            - call status, -1 when disconnected
	 * @param call_id
	 *            - call id
	 * @param sip_uri
	 *            - remote uri
	 */

	private void OnCallState(int status, int call_id, String nickname,
			String sip_uri, int reason, String reasonText, String info) {
		Log.i(LOG_TAG, "OnCallState - enter status: " + status
				+ " callId " + call_id + " nickname " + nickname + " remoteUri " + sip_uri
				+ " Reason " + reason + " " + reasonText + " callInfo " + info);


		// Status -1 is the disconnect marker. Any other value is mapped through
		// ECallStates.lookup, and a snapshot is posted even when no stored record exists.
		ICallStateObserver.ECallStates newCallState = ECallStates.STATE_NULL;
		CallData oriCallData =  getPhoneController().getCall(call_id);

		if (status == -1) {			
		    Log.i(LOG_TAG, "OnCallState: call disconnected");
		    // A disconnect for an unknown call, or for one already handled, is dropped. Observers
		    // thus see at most one disconnect per stored call record.
		    if (oriCallData == null) {
		    	return;
		    }
		    if (oriCallData.disconnectedProcessed() == true) {
		    	// Do not process this disconnect anymore.
		    	Log.i(LOG_TAG, "OnCallState: disconnected event already handled");
		    	return;
		    }
		    newCallState = ECallStates.STATE_DISCONNECTED;
		}
		else {
			newCallState = ICallStateObserver.ECallStates.lookup(status);
		}
		
		if (oriCallData != null) {
			if (newCallState == ECallStates.STATE_DISCONNECTED) {
	
				// 488 on a call in SAVP mode: redial the last dialed call as AVP
				if (	reason == 488 &&
						oriCallData.isSRTPInSAVPMode()) {
					// Uses the parameters stored by the most recent dial, which need not be this
					// call's. The redial result is only logged, and this call's disconnect is
					// still reported.
					int redial_status = reDialAsAVP(mFallBackSipUri, mFallBackNickname, mFallBackEnableVideo);
					Log.d(LOG_TAG," reDialAsAVP - status is " + redial_status);
				}
				
				// Marked before posting, so a repeated disconnect callback for this call stops at
				// the check above.
				oriCallData.setDisconnectedProcessed(true);
				
				// Releases any hold tones, hold player or slot held for this call.
				advisePlayerOnHoldStop(call_id);
			}
		}


		// A new snapshot is posted rather than the stored record. mCallHandler later looks up the
		// stored record by this id.
		CallData callData = new CallData(call_id, sip_uri);

		callData.setCallState(newCallState);
		if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING) {
			// Calling state marks the snapshot with direction 0; other states leave the direction
			// unset.
			callData.setDirection(0);
		}

		callData.setStatusCode(reason);
		
		callData.setAccountNickname(nickname);
		
		String shortText = reasonText;

		// Cut the status text at the first '('.
		int q = shortText.indexOf('(');
		// q > 0 keeps the text whole when '(' is its first character. Example: "Busy Here (x)"
		// becomes "Busy Here " with the trailing space kept.
		if (q > 0) {
			shortText = shortText.substring(0, q);
		}

		callData.setStatusText(shortText);
		callData.setCallInfo(info);
		
		Message msg = mCallHandler.obtainMessage(MSG_CALL_STATE, call_id, 0,
				callData);

		mCallHandler.sendMessage(msg);

	}

	/**
	 * Sua receiver for call media state changes
	 * 
	 * @param media_status
	 *            - 2 local hold, 3 remote hold, 4 media problem, 5 double hold
	 * @param video_media_status
	 *            - video media status
	 * @param call_id
	 *            - call id
	 */

	private void OnCallMediaState(int media_status,
			int video_media_status, int call_id, String nickname, String mediaCodec, int srtpIsActive) {
		CallData callData;
		Message msg;

		Log.d(LOG_TAG, "OnCallMediaState - call " + call_id + " nickname "
				+ nickname
				+ " media_status " + media_status + " mediaCodec " + mediaCodec
				+ " srtp " + srtpIsActive + " moh1 = " + mFirstMoHcallId + " moh2 = " + mSecondMoHcallId);

		callData = new CallData(call_id, "");
		
		callData.setAccountNickname(nickname);

		// found starts true, so the hold cases always post. Only the default branch can clear it,
		// when the call is missing from the list. Status 4 posts nothing at all, because the
		// posting code sits inside the else branch.
		boolean found = true;
		if (media_status == 4) {
			Log.e(LOG_TAG, "Call media problem " + media_status);
			Log.printlnSimplified(4, "Call", "Call media problem " + media_status);
			advisePlayerOnHoldStop(call_id);
		} else {
			if (media_status == 5) {
				Log.d(LOG_TAG, "Double Hold");
				Log.printlnSimplified(4, "Call", "Double Hold");
				callData.setRemoteHold(true);
				callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
				
				advisePlayerOnHoldStop(call_id);
			} else if (media_status == 2) {
				Log.d(LOG_TAG, "Local hold");
				Log.printlnSimplified(4, "Call", "Local hold");
				callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
				
				advisePlayerOnHoldStart();
				
			} else if (media_status == 3) {
				Log.d(LOG_TAG, "Remote Hold");
				Log.printlnSimplified(4, "Call", "Remote Hold");
				callData.setRemoteHold(true);
				// Remote hold alone keeps the call CONFIRMED with the remote-hold flag set. Only
				// local hold and double hold report ON_HOLD, and only local hold starts playback.
				callData.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
				
			} else {
				
				// Any other status counts as active media. The call stays EARLY if its stored
				// record is still early; otherwise it becomes CONFIRMED.
				ArrayList<CallData> calls = getPhoneController().getCallListCopy();
				CallData zCall = null;
				found = false;
				
				Log.d(LOG_TAG, "Num: " + calls.size() + " " + call_id);
				for (CallData aCallRecord : calls) {
					Log.d(LOG_TAG, "ID: " + aCallRecord.getCallId());
					if (aCallRecord.getCallId() == call_id) {
						Log.i(LOG_TAG, "Expected: found record");
						zCall = aCallRecord;
						found = true;
						break;
					}
				}
				if (zCall != null
				&& zCall.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
					callData.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
				} else {
					callData
							.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
				}
				
				SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
				boolean prev_mic_mute = isMicrophoneMuted();
				if (mSoundMgr != null) {
					if (prev_mic_mute != isMicrophoneMuted()) {
						setMicrophoneMute(prev_mic_mute);
					}
				}
				
				//
				// If the player (Music on hold, native call interruption tones) is
				// current attached to this call, remove it.
				//
				if (isPlayerExistForCallId(call_id)) {
					advisePlayerOnHoldStop(call_id);
					// With exactly two calls, any other call still on hold has playback started
					// again after this call's slot was freed.
					if (getPhoneController().getCallCount() == 2)
		        	{
		        		for (CallData call : calls) {
		        			if (call.getCallId() != call_id &&
		        					call.getOnHold() == true) {
		        				advisePlayerOnHoldStart();
		        			}
		        		}
		        	}
				}
			}

			// 3 remote hold, 5 double hold
			if ((video_media_status == 3) ||
			   (video_media_status == 5)) {
			 callData.setVideoRemoteHold(true);
			}
			
			//
			// Replace codec identifiers with display names.
			String newMediaCodec = mediaCodec;
			// Only the first matching token in the chain is replaced. Example: "PCMU8000" shows as
			// G711u, while a string holding two known tokens keeps the second one unchanged.
			if ( newMediaCodec.contains("PCMU8000")) {
				newMediaCodec = newMediaCodec.replace("PCMU8000", "G711u");
			} else if ( newMediaCodec.contains("PCMA8000")) {
				newMediaCodec = newMediaCodec.replace("PCMA8000", "G711a");
			} else if ( newMediaCodec.contains("SILK8000")) {
				newMediaCodec = newMediaCodec.replace("SILK8000", "SILK-NB");
			} else if ( newMediaCodec.contains("SILK16000")) {
				newMediaCodec = newMediaCodec.replace("SILK16000", "SILK-WB");
			} else if ( newMediaCodec.contains("SILK24000")) {
				newMediaCodec = newMediaCodec.replace("SILK24000", "SILK-SWB");
			} else if ( newMediaCodec.contains("G72216000")) {
				newMediaCodec = newMediaCodec.replace("G72216000", "G722-HD");
			} else if ( newMediaCodec.contains("iLBC8000")) {
				newMediaCodec = newMediaCodec.replace("iLBC8000", "iLBC");
			} else if ( newMediaCodec.contains("G7298000")) {
				newMediaCodec = newMediaCodec.replace("G7298000", "G729");
			} else if ( newMediaCodec.contains("GSM8000")) {
				newMediaCodec = newMediaCodec.replace("GSM8000", "GSM");
			}
			
			callData.setMediaCodec(newMediaCodec);
			
			// Any non-zero srtp flag counts as encrypted.
			if(srtpIsActive == 0)
				callData.setIsEncrypted(false);
			else
				callData.setIsEncrypted(true);

			Log.d(LOG_TAG, "OnCallMediaState - call " + call_id
					+ " updated media_status " + media_status);
			Log.printlnSimplified(4, "Call", "call " + call_id + " updated media_status " + media_status);
			
			if (found) {
				Log.i(LOG_TAG, "found. Update");
				// arg2 is 1 here and 0 from OnCallState; the handler treats both the same way.
				msg = mCallHandler.obtainMessage(MSG_CALL_STATE, call_id, 1,
						callData);
				mCallHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Sua receiver for suppressing the call log entry of a call
	 * 
	 * @param call_id
	 *            - call id
	 * @param dir
	 *            - call direction
	 */

	private void OnSupressCallLog(int call_id, int dir) {
		Message msg;

		Log.d(LOG_TAG, "OnSupressCallLog - call " + call_id);
		// The direction travels in arg2. It reaches log observers, not call-state observers,
		// through fireOnCallLogChange.
		msg = mCallHandler.obtainMessage(MSG_CALL_LOG, call_id, dir, null);
		
		mCallHandler.sendMessage(msg);

	}

	/**
	 * Notify about incoming DTMF
	 * @param callId
	 * @param dtmf
	 */
	private void OnIncomingDtmf(int callId, int dtmf) {
    	Log.i(LOG_TAG, "OnIncomingDtmf() dtmf: " + dtmf + " callId: " + callId);
    	// The DTMF code travels in arg2 and the call id in arg1.
    	Message msg = mCallHandler.obtainMessage(MSG_INCOMING_DTMF, callId, dtmf, null);
       	mCallHandler.sendMessage(msg);
	}
	
	/**
	 * This is Sua receiver for incoming call
	 * 
	 * @param call_id
	 *            - call id
	 * @param remoteUri
	 *            - remote uri
	 * @param accountId
	 *            - account id
	 */

	private void OnIncoming(int call_id, String remoteUri, int accountId, String nickname, String callInfo) {
		
		Log.i(LOG_TAG, "OnIncoming() remoteUri: " + remoteUri + " callId: "
				+ call_id);
		Log.i(LOG_TAG, "Account: " + nickname  + " "
				+ accountId);

		Log.i(LOG_TAG, "Account: callInfo "
				+ callInfo);

		Log.printlnSimplified(4, "Call",
				"incoming call - remoteUri: " + remoteUri + " callId: "
				+ call_id + ", Account: " + nickname  + " "
				+ accountId + ", Account: Call-Info " + callInfo);
		
		// No state is set on the snapshot; the handler fires it as STATE_INCOMING.
		CallData newCall = new CallData(call_id, remoteUri);
		newCall.setAccountNickname(nickname);
		newCall.setCallInfo(callInfo);

		Message msg = mCallHandler.obtainMessage(MSG_INCOMING_CALL, call_id, 0,
        newCall);

		mCallHandler.sendMessage(msg);
		
	}
	
	public void OnCallVideoState(CallData callData) {
		
		Log.d(LOG_TAG, "OnCallVideoState - call " + callData.getCallId() + " state "
				+ callData.getVideoData().getState().name());
        Log.printlnSimplified(4, "Call", "call video state - call " + callData.getCallId() + " state "
				+ callData.getVideoData().getState().name());

		// Runs on the caller's thread, not through mCallHandler. The change is suppressed only
		// when all four hold: no auto-start value, last event VideoStopped, rejected set, and no
		// pending video dial. Example: a rejected stream that has stopped, with no auto-start and
		// no video dial, is not reported.
		if (callData.getVideoData().getCaptureAutoStart() != null ||
		    callData.getVideoData().getLastEvent() != CallData.EVideoEvent.VideoStopped ||
		    callData.getVideoData().getRejected() == false || 
		    mDialedWithVideo == true) {
		    	
			fireOnCallVideoStateChange(callData.getVideoData().getState(), callData);
		}
	}

	/**
	 * Internal method to notify application about end of call
	 * 
	 * @param noOfSess
	 *            - total number of sessions
	 * @param remoteUri
	 *            - remote uri
	 */

	private void OnDisconnected(int noOfSess, String remoteUri) {
		Log.i(LOG_TAG, "Number of sessions is " + noOfSess);
		Log.printlnSimplified(4, "Call", "Number of sessions is " + noOfSess);
	}

	private void onCallStatReceived(int tx_pkg) {
		Log.i(LOG_TAG, "Number of packages in this call is: " + tx_pkg);
		Log.printlnSimplified(4, "Call", "Number of packages in this call is: " + tx_pkg);
	}

	/**
	 * This is Sua receiver for initiating transfered connection
	 * 
	 * @param callId
	 *            - call id
	 * @param remoteUri
	 *            - remote uri
	 */

	private void OnTransferRequest(int callId, String remoteUri) {
		Log.i(LOG_TAG, "OnTransferRequest remoteUri: " + remoteUri + " callId: "
				+ callId);

		//
		// Mark the matching call as being replaced.
		ArrayList<CallData> calls = getPhoneController().getCallListCopy();

		// Stops at the first matching id. Only the flag is set; no notification is sent.
		for (CallData call : calls) {
			if (call.getCallId() == callId) {
				Log.i(LOG_TAG, "Call " + callId + " is being replaced");
				call.setCallBeingReplaced(true);
				break;
			}
		}

	}

	/**
	 * This is Sua receiver for notifying the appliction about redirection
	 * 
	 * @param callId
	 *            - call id
	 * @param remoteUser
	 *            - remote user
	 */

	private void OnRedirected(int callId, String remoteUser) {
		Log.i(LOG_TAG, "OnRedirected remoteUser: " + remoteUser + " callId: "
				+ callId);
	}

	/**
	 * This is Sua receiver for reporting transfer status
	 * 
	 * @param callId
	 *            - call id
	 * @param statusCode
	 *            - status code
	 */

	private void OnTransferStatus(int callId, int statusCode) {
		Log.i(LOG_TAG, "OnTransferStatus statusCode: " + statusCode + " callId: "
				+ callId);

		// Codes of 400 and above are treated as failure, and the text is posted to mUiHandler,
		// which later fires displayMessage. The transfer status itself is fired right away on this
		// thread for every code.
		if (statusCode >= 400) {

			String text = Utils.getResourceString("tPhoneTabTransferComplete");
			text = text + "\n";
			text = text + Utils.getResourceString("tPhoneTabCallFailed");
			text = text + " " + statusCode;
					
			//
			// Post the error message to the UI handler.
			Bundle bdl = new Bundle();
			bdl.putString("message", text);
			
			Message msg = mUiHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
		    msg.setData(bdl);
		    mUiHandler.sendMessage(msg);
		}
		
		fireOnTransferStatus(callId, statusCode);
	}

	public static int getAudioSource() {
		Log.i(LOG_TAG, "getAudioSource");
		// Falls back to 0 when no SoundManager exists. testAudioRecord passes this value to
		// AudioRecord as the source.
		int rc=0; // default value
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			rc = mSoundMgr.getAudioSource();
		}
		else {
			Log.e(LOG_TAG, "SoundManager instance is null, using default value: " + rc);
		}
        Log.d(LOG_TAG, "Audio source: " + rc);
        Log.printlnSimplified(4, "Call", "Audio source: " + rc);
		return rc;
	}

	public static void setAudioSource(int value) {
		Log.i(LOG_TAG, "setAudioSource");
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			mSoundMgr.setAudioSource(value);
			Log.d(LOG_TAG, "Audio source set to: " + value);
			Log.printlnSimplified(4, "Call", "Audio source set to: " + value);
		}
	}
	
	public static int getPlaybackStream() {
		Log.i(LOG_TAG, "getPlaybackStream");
		int playbackstream = 0; // default value
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			playbackstream = mSoundMgr.getPlaybackStream();
		}
		else {
			Log.e(LOG_TAG, "SoundManager instance is null, using default value: " + playbackstream);
		}
		Log.d(LOG_TAG, "Playback stream: " + playbackstream);
		Log.printlnSimplified(4, "Call", "Playback stream: " + playbackstream);
		return playbackstream;
	}
	
	public static void initAudioForCall() {
		 Log.i(LOG_TAG, "Setting up audio for call");
		 SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		 if (mSoundMgr != null ) {
			 mSoundMgr.initAudioForCall();
		 }
		 else
		 {
			 Log.e(LOG_TAG, "SoundManager instance is null");
		 }
	} 
	 
    public static void restoreAudioForCall() {
    	Log.i(LOG_TAG, "Restoring settings after call");
    	SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
    	if ( mSoundMgr != null ) {    		
    		mSoundMgr.restoreAudioForCall();
    	}else
   		{
    		Log.e(LOG_TAG, "SoundManager instance is null");
   		}
	}
    
    public static void unsetAudioForCallWithBluetooth(){
        Log.i(LOG_TAG, "CM: unsetAudioForCallWithBluetooth");
        SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
        if ( mSoundMgr != null ) { 
            mSoundMgr.unsetAudioForCallWithBluetooth();   
        }else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }
    
	public static boolean isNoiseReductionEnabled() {
		boolean rc = false;
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			rc = mSoundMgr.isNoiseReductionEnabled();
			Log.d(LOG_TAG, "isNoiseReductionEnabled =" + rc);
		} else {
			Log.e(LOG_TAG, "SoundManager instance is null");
		}
		return rc;
	}

    public static boolean isAutoGainControlEnabled() {
    	boolean rc = false;
        SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
        if ( mSoundMgr != null ) {
        	rc = mSoundMgr.isAutoGainControlEnabled();       
            Log.d(LOG_TAG, "isAutoGainControlEnabled = " + rc); 
        }else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return rc;
    }   
    
	public static boolean isEchoCancelationEnabled() {
		boolean rc = false;
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			rc = mSoundMgr.isEchoCancelationEnabled();
			Log.d(LOG_TAG, "isEchoCancelationEnabled = " + rc);
		} else {
			Log.e(LOG_TAG, "SoundManager instance is null");
		}
		return rc;
	}
    
    public static boolean isLowLatencyControlEnabled() {
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		boolean isLowLatencyControlEnabled = false;
		if (mSoundMgr != null) {
			isLowLatencyControlEnabled = mSoundMgr.isLowLatencyControlEnabled();
			Log.d(LOG_TAG, "isLowLatencyControlEnabled = "	+ isLowLatencyControlEnabled);
		} else {
			Log.e(LOG_TAG, "SoundManager instance is null");
		}
		return isLowLatencyControlEnabled;
	}
    
    public static int getLowLatencySampleRate() {
		int lowLatencySampleRate = 0;
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			// The value comes from a static SoundManager method but is read only when an instance
			// exists; otherwise the result is 0.
			lowLatencySampleRate = SoundManager.getLowLatencySampleRate();
			Log.d(LOG_TAG, "getLowLatencySampleRate = "	+ lowLatencySampleRate);
		} else {
			Log.e(LOG_TAG, "SoundManager instance is null");
		}
		return lowLatencySampleRate;
	}
    
    public static int getLowLatencyBufferSize() {
		int lowLatencyBufferSize = 0;
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			lowLatencyBufferSize = SoundManager.getLowLatencyBufferSize();
			Log.d(LOG_TAG, "getLowLatencyBufferSize = " + lowLatencyBufferSize);
		} else {
			Log.e(LOG_TAG, "SoundManager instance is null");
		}
		return lowLatencyBufferSize;
	}
    	
	public static int testAudioRecord(int sampleRateInHz, int channelConfig,
			int audioFormat) {
		int rc = 1;
		// Returns 1 without testing when the device check in Utils is true. Otherwise a short
		// start and stop of a recorder checks that the input can be opened. A result of 0 means it
		// failed and a centred toast was shown.
		if (Utils.isSamsung() == false) {
			Log.i(LOG_TAG, "testAudioRecord before setting recording stream");
			AudioRecord recorder = null;
			try {
			    int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			    // A bad minimum size is only logged. The invalid size then makes the AudioRecord
			    // constructor throw, which takes the failure path below.
			    if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
			        Log.e(LOG_TAG, "getMinBufferSize failed");
			    }			    
	            recorder = new AudioRecord(getAudioSource(),
							sampleRateInHz, channelConfig,
							audioFormat, bufferSize);
				recorder.startRecording();
				recorder.stop();
				recorder.release();
			}
			catch (Exception ex) {
				Log.e(LOG_TAG, "testAudioRecord failed", ex);
				rc = 0;
				
				// The recorder is null if the constructor threw. Otherwise it is released here,
				// because the normal release was skipped.
				if (recorder != null) {
					recorder.release();
				}
				
				StringBuilder msg = new StringBuilder();
				msg.append(new String("Audio Failure\n"));
				msg.append("Please ensure other voice recording apps are not running.");
				Toast toast = Toast.makeText(Utils.getContext(),  msg.toString(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		return rc;
	}
	
	// ***************************************
	//		Observable Implementation
	// ***************************************
	
	private SyncObservableDelegate<ICallStateObserver>	m_observableAdapter	= new SyncObservableDelegate<ICallStateObserver>();
	/**
	 * Log observers receive only call-log changes; every other event goes through
	 * m_observableAdapter.
	 */
	private SyncObservableDelegate<ILogObserver>	m_logObservableAdapter	= new SyncObservableDelegate<ILogObserver>();
	
	@Override
	public void attachObserver( ICallStateObserver a_observer ) {
		Log.d(LOG_TAG, "attachObserver CallState");
		m_observableAdapter.attachObserver( a_observer );
	}
	
	@Override
	public void detachObserver( ICallStateObserver a_observer ) {
		Log.d(LOG_TAG, "detachObserver CallState");
		m_observableAdapter.detachObserver( a_observer );
	}

	public void notifyObserver(INotificationAction<ICallStateObserver> a_action) {
		m_observableAdapter.notifyObserver(a_action);
	}

	public void attachLogObserver( ILogObserver a_observer ) {
		Log.d(LOG_TAG, "attachObserver CallState");
		m_logObservableAdapter.attachObserver( a_observer );
	}
	
	public void detachLogObserver( ILogObserver a_observer ) {
		Log.d(LOG_TAG, "detachObserver CallState");
		m_logObservableAdapter.detachObserver( a_observer );
	}
	
	public void notifyLogObserver(INotificationAction<ILogObserver> a_action) {
		m_logObservableAdapter.notifyObserver(a_action);
	}
	
	/**
	 * Method to fire the event indicating the call state has changed.
	 * @param callState
	 * @param callData
	 */
	void fireOnCallStateChange(final ECallStates callState, final CallData callData) {
		// Wraps the callback so the delegate can run it for each attached observer. It runs on
		// whatever thread calls this method: the mCallHandler thread for posted events, or the
		// caller's thread for resetCalls.
		notifyObserver(new INotificationAction<ICallStateObserver>(){
				@Override
				public void execute(ICallStateObserver a_observer) {
					a_observer.OnCallStateChange(callState, callData);	
				}
			});
	}

	void fireOnCallLogChange(final int call_id, final int dir) {
		notifyLogObserver(new INotificationAction<ILogObserver>(){
			@Override
			public void execute(ILogObserver a_observer) {
				a_observer.OnLogChange(call_id, dir);	
			}
		});
	}
	
	void fireOnIncomingDtmf(final int callId, final int dtmf) {
		notifyObserver(new INotificationAction<ICallStateObserver>(){
				@Override
				public void execute(ICallStateObserver a_observer) {
					a_observer.OnIncomingDtmf(callId, dtmf);
				}
			});
	}
	
	/**
	 * callID is not passed on; observers read the id from callData.
	 */
	void fireOnOutgoingCall(final int callID, final CallData callData) {
		notifyObserver(new INotificationAction<ICallStateObserver>() {

			@Override
			public void execute(ICallStateObserver a_observer) {
				a_observer.OnCallStateChange(ICallStateObserver.ECallStates.STATE_ATTEMPT_OUTCALL, callData);
			}
		});
	}
	
	void fireOnCallVideoStateChange(final CallData.EVideoState videoState, final CallData callData) {
		notifyObserver(new INotificationAction<ICallStateObserver>(){
				@Override
				public void execute(ICallStateObserver a_observer) {
					a_observer.OnCallVideoStateChange(videoState, callData);	
				}
			});
	}
	
	void fireDisplayMessage(final String message) {
    	notifyObserver(new INotificationAction<ICallStateObserver>() {
			@Override
			public void execute(ICallStateObserver a_observer) {
				a_observer.displayMessage(message);				
			}	
    	});    		
	}
	
	void fireOnTransferStatus(final int callId, final int statusCode) {
    	notifyObserver(new INotificationAction<ICallStateObserver>() {
			@Override
			public void execute(ICallStateObserver a_observer) {
				a_observer.OnTransferStatus(callId, statusCode);				
			}				
    	});
	}
	
	public IGenericContext getGenericContext() {
		return this;
		
	}

	/**
	 * Runs r on the thread of mCallHandler, the same thread that delivers call events.
	 */
	public void Post(Runnable r) {
		mCallHandler.post(r);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Call Handlers
	///////////////////////////////////////////////////////////////////////////////////////////////

    private Handler mCallHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            CallData callData;
            CallData oriCallData;
            switch (msg.what) {
                case MSG_CALL_STATE:
                	callData = (CallData)msg.obj;

    				// The snapshot is matched to the stored record by id. Hold or disconnect for
    				// an unknown call is dropped, but other states for unknown calls still go
    				// through.
    				oriCallData =  getPhoneController().getCall(callData.getCallId());
    				
    				if (oriCallData == null &&
    				    	(callData.getCallState() == ECallStates.STATE_ON_HOLD || callData.getCallState() == ECallStates.STATE_DISCONNECTED))  
    				{
    						Log.w(LOG_TAG, "No call found that this state can be applied to!");
    					return;
    				}
    				
                    // A new call after a video dial starts video capture automatically.
                    if ((mDialedWithVideo == true) && (oriCallData != null)) {
	                    // A previous id of -1 matches no call, so any stored call triggers the
	                    // auto-start.
	                    if (oriCallData.getCallId() != mDialedWithVideoPrevCallId)
	                    {
	                    	
	                        Log.e(LOG_TAG, "Dialed with video!");
	                        Log.printlnSimplified(4, "Call", "Dialed vith video");
	                        
	                        oriCallData.getVideoData().setCaptureAutoStart(true);
	
	                        mDialedWithVideo = false;
	                        mDialedWithVideoPrevCallId = -1;
	                    }
                    }
    
                	// Check for state change.
                	ECallStates newState = callData.getCallState();
                	if (newState == ECallStates.STATE_EARLY) {
                		Log.i(LOG_TAG, "MSG_CALL_STATE - early");
                	} else if (newState == ECallStates.STATE_DISCONNECTED) {
                		Log.i(LOG_TAG, "MSG_CALL_STATE - disconnected");
                	}
                	
            		// Observers receive the posted snapshot, not the stored record.
            		fireOnCallStateChange(callData.getCallState(), callData);
                    break;
    				
                case MSG_OUTGOING_CALL:
                	Log.d(LOG_TAG, "MSG_OUTGOING_CALL");

                	int callID = msg.arg1;
                	String outgoingUri = (String)msg.obj;
                	// callID is -1 when the message comes from makeOutboundCall.
                	callData = new CallData(callID, outgoingUri);
                	
        			Log.printlnSimplified(4, "Call", "outgoing call - callID: " + callID + ", remoteURI: " + outgoingUri);
				
                	fireOnOutgoingCall(callID, callData);
                	break;
    				
                case MSG_INCOMING_CALL:
					Log.i(LOG_TAG, "MSG_INCOMING_CALL");
					callID = msg.arg1;
					callData = (CallData) msg.obj;

					
					Log.printlnSimplified(4, "Call",
							"incoming call - callID: " + callID + ", remoteURI: " + callData.getRemoteUri());

					fireOnCallStateChange(
							ICallStateObserver.ECallStates.STATE_INCOMING, callData);

					break;
                case MSG_CALL_VIDEO_STATE:
                	callID = msg.arg1;
                	callData= (CallData) msg.obj;

                	fireOnCallVideoStateChange(callData.getVideoData().getState(), callData);
                	break;
				case MSG_CALL_LOG:
					int call_id = msg.arg1;
					int dir = msg.arg2;
                	fireOnCallLogChange(call_id, dir);
					break;
				case MSG_INCOMING_DTMF:
					Log.i(LOG_TAG, "MSG_INCOMING_DTMF");
					int callId = msg.arg1;
					int dtmf = msg.arg2;
					fireOnIncomingDtmf(callId, dtmf);
					break;
    				
                default:
                	break;
            }
        }
    };

    // UI handler
    private Handler  mUiHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
        	String msgText = null;
            Bundle bdl;
            switch (msg.what)
            {
                case MSG_DISPLAY_MESSAGE:
        			bdl = msg.getData();
        			// A missing bundle leaves msgText null, and null is still forwarded to
        			// observers.
        			if (bdl != null)
        				msgText = bdl.getString("message"); 
        	
        			Log.i(LOG_TAG, "handleMessage MSG_DISPLAY_MESSAGE - "
        					+ msgText);
        			
        			//
        			// Forward the message to the observers from the UI handler.
        			fireDisplayMessage(msgText);
                    break;
                default:
                	Log.e(LOG_TAG, "Unknown message type");
                    break;
            }
        }
    };
    
	public void setCodecModeTest(int call_id, String svalue) {
		// number parser
		int value = Integer.parseInt(svalue);
		// Accepts 0 to 8. A non-numeric string throws NumberFormatException from parseInt before
		// this check is reached.
		if ((value < 9) && (value >= 0)) {
			if (CallManager_swig.setCodecMode(call_id, value)) {
				Log.i(LOG_TAG, "Codec mode changed to " + svalue);
				Log.printlnSimplified(4, "Call", "Codec mode changed to " + svalue);
			} else {
				Log.e(LOG_TAG, "Unable to change codec mode " + svalue);
				Log.printlnSimplified(6, "Call", "Unable to change codec mode " + svalue);
			}
		} else {
			Log.w(LOG_TAG, "Invalid mode " + svalue);
			Log.printlnSimplified(4, "Call", "Invalid codec mode " + svalue);
		}
	}
    
    /**
     * State of the audio transmit test. currentDevice is non-null only between startAudioTest and
     * stopAudioTest, and the level getters and setter act only for that device. txLevels holds one
     * level per capture device, indexed by ordinal.
     */
    private int currentLevel;
	private int txLevels[] = new int[AudioCaptureDevice.values().length];
	private AudioCaptureDevice currentDevice;
	/**
	 * Fixed conference slot used for every test call into the native layer.
	 */
	private static final int AUDIO_TEST_SLOT = 0;
		
    public void startAudioTest(AudioCaptureDevice dev) {
		currentDevice = dev;
		
		// Connect to sound device
		 CallManager_swig.confConnect(AUDIO_TEST_SLOT, 0);

		// currentDevice is set first because getTxLevel returns the stored level only for the
		// current device; before that it would yield the minimum.
		currentLevel = getTxLevel(currentDevice);
		Log.i(LOG_TAG, "current level = " + currentLevel);
		CallManager_swig.setTxLevel(AUDIO_TEST_SLOT, currentLevel);
	}
	public void stopAudioTest(AudioCaptureDevice dev) {
		currentDevice = null;
		
		// disconnect from sound device
		CallManager_swig.confDisconnect(AUDIO_TEST_SLOT, 0);
	}
	/**
	 * Returns false when no test is running, when the device is not the one under test, or when
	 * the level is outside 1..10. Example: while testing MIC, setTxLevel(MIC, 11) fails, and
	 * setTxLevel(MIC, 5) stores 5 only if the native call accepts it. Levels are kept only in
	 * txLevels; nothing here writes them back to settings.
	 */
	public boolean setTxLevel(AudioCaptureDevice device, int level) {
		boolean rc = true;
		
		if (currentDevice != null && device.ordinal() == currentDevice.ordinal()) {
			if (level <= AUDIOGAIN_MAX_LEVEL && level >= AUDIOGAIN_MIN_LEVEL) {
				rc = CallManager_swig.setTxLevel(AUDIO_TEST_SLOT, level);
				if (rc) {
					txLevels[currentDevice.ordinal()] = level;
				}
			} else {
				rc = false;
			}
		} else {
			rc = false;
		}
		
		return rc;
	}
	/**
	 * Returns the stored level for the device under test, and AUDIOGAIN_MIN_LEVEL for any other
	 * device or when no test is running.
	 */
	public int getTxLevel(AudioCaptureDevice dev) {
		int rc = AUDIOGAIN_MIN_LEVEL;

		if ( currentDevice != null && currentDevice.ordinal() == dev.ordinal()) {
			rc = txLevels[currentDevice.ordinal()];
		}
		return rc;
	}
	/**
	 * Live level from the native test slot, or -1 when the device is not under test.
	 */
	public int getCurrentTxLevel(AudioCaptureDevice dev) {
		int rc = -1;

		if ( currentDevice != null && currentDevice.ordinal() == dev.ordinal()) {
			rc = CallManager_swig.getCurrentTxLevel(AUDIO_TEST_SLOT);
		}
		return rc;
	}

	public String getCallStatistics(int call_id) {

		return CallManager_swig.getCallStats(call_id);
	}

	public void initVQmon(int publishInterval, int jitterAlertLimit,int lossAlertLimit, int delayAlertLimit) {

		SipMain_swig.setVqMonOptions(publishInterval, jitterAlertLimit, lossAlertLimit, delayAlertLimit);
		
	}
	
	public void onVQmonAlert(int callId, int type, int value, String report) {

    	// Forwards the alert to the phone controller; mController must already be set.
    	IPhoneCtrlEvents events = mController.getPhoneCtrl().getEvents(); 
    	events.handleVQmonAlert(callId, type, value, report);
		
	}
	
	public void onVQmonAlert(int type, String report) {
		
	}
	
	public String getVQmonFinalReport(int call_id) {

		return CallManager_swig.getVqmonFinalReprot(call_id);
		
	}

	public static int getAudioApiType() {
		int rc=0; // default value
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			rc = mSoundMgr.getAudioApiType();
		}
		else {
			Log.e(LOG_TAG, "SoundManager instance is null");
		}
		return rc;
	}
	
	public static int getAECMode() {
		int rc = 0; // default value;
		SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		if (mSoundMgr != null) {
			rc = mSoundMgr.getAECMode();			
		}
		else {
			Log.e(LOG_TAG, "SoundManager instance is null");
		}
		return rc;
	}

	public boolean isAudioActiveForCall(int call_id) {

		boolean rc = CallManager_swig.isAudioMediaActiveForCall(call_id);
		
		return rc;
		
	}
	
    /**
     * The two player slots. Each holds the id of a call receiving hold tones or music, or -1 when
     * free. setMoHCallId fills them, resetMoHCallId frees them, and the stop logic checks whether
     * one or both are in use.
     */
    final int KMOHInvalidCallId = -1;
    private int mFirstMoHcallId = KMOHInvalidCallId;
    private int mSecondMoHcallId = KMOHInvalidCallId;
    /**
     * mCallOnHoldTonesTimer ends a tone burst. mDelayedStartOfCallOnHoldTimer holds the single
     * pending delayed start of tones or player. advisePlayerOnHoldStop cancels both.
     */
    private Timer mCallOnHoldTonesTimer = null;
	private Timer mDelayedStartOfCallOnHoldTimer = null;

    /**
     * Target of the AVP redial, written only by dial.
     */
    private String mFallBackSipUri = "";
    private String mFallBackNickname = "";
    private boolean mFallBackEnableVideo = false;
    
    /**
     * Example: with a default language of de, interrupt_de.wav is tried first and interrupt_en.wav
     * next, and either is copied as interrupt.wav. hold.wav is copied under its own name.
     */
    private void setMusicOnHoldResource()
    {
        if( !gFeatureMusicOnHold)
        {
            Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
            return;
        }

        CopyMoHFile("hold.wav", "hold.wav");
        String lang_code = Locale.getDefault().getLanguage();
        if( !CopyMoHFile("interrupt_" + lang_code + ".wav","interrupt.wav") )
        {
            if( CopyMoHFile("interrupt_en.wav","interrupt.wav") )
            {
                Log.i(LOG_TAG, "MusicOnHoldResource absent language = " + lang_code + "will be used default");
            }
        }
    }

    /**
     * Returns false when the asset is missing or any read or write fails, which lets
     * setMusicOnHoldResource try the English file. The destination in the app files directory is
     * overwritten on every copy.
     */
    boolean CopyMoHFile(String asset_filename, String dest_filename)
    {
        Log.i(LOG_TAG, "setMusicOnHoldResource " + asset_filename);
        AssetManager assetManager = Utils.getResources().getAssets();
        OutputStream out = null;
        try
        {
            InputStream in = assetManager.open(asset_filename);
            String extFolder = Utils.getContext().getFilesDir().getAbsolutePath();
            File outFile = new File(extFolder + File.separator + dest_filename);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + e);
            return false;
        }
        return true;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Chooses the file for the native player. interrupt.wav is played once when a native call is
     * in progress, the native-interruption feature is on, and the setting is Announcement.
     * hold.wav is looped in every other case. Requires the settings controller.
     */
    private void initOnHoldPlayer() {
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {
            String moh_file_name = Utils.getContext().getFilesDir().getAbsolutePath();
            moh_file_name += File.separator;

            boolean nativeInterruption = isNativeInterruption();
            ISettingsCtrlActions mSettings = getSettingsController();
            ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption)mSettings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
            Boolean useMoH = mSettings.getBool(ESetting.PlayMusicOnHold);
            Boolean no_loop = false;

            if (nativeInterruption && gFeatureNativeCallInterruption &&
                nativeCallHandling == ENativeCallInterruption.Announcement) {

                // If Native and Announcement then use the interrupt file
                moh_file_name += "interrupt.wav";
                no_loop = true;
            } else {
                // Otherwise use the looping hold file
                moh_file_name += "hold.wav";
            }

            Log.i(LOG_TAG, "initOnHoldPlayer: file name: " + moh_file_name);
            CallManager_swig.initOnHoldPlayer(moh_file_name, no_loop);
        }
    }

    /**
     * Asks the phone controller whether a native phone call is in progress; mController must be
     * set.
     */
    private boolean isNativeInterruption() {

			IPhoneCtrlEvents events = mController.getPhoneCtrl().getEvents();
			return events.isNativeCallInProgress();
	}

    /**
     * Native tones are prepared for Tones or Announcement interruption, and the player for music
     * on hold or an announcement. Then one delayed start is scheduled. The three scheduling
     * branches exclude each other: Tones and Announcement are different values, and the music
     * branch needs no native call. Example: Announcement starts the player after InitialDelay plus
     * getTonesLength, 1 + 1 = 2 seconds.
     */
    public void advisePlayerOnHoldStart() {
    	Log.i(LOG_TAG,"advisePlayerOnHoldStart ");
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {
            boolean nativeInterruption = isNativeInterruption();
            ISettingsCtrlActions mSettings = getSettingsController();
            ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption)mSettings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
            Boolean useMoH = mSettings.getBool(ESetting.PlayMusicOnHold);

            if (gFeatureNativeCallInterruption &&  nativeInterruption && nativeCallHandling != ENativeCallInterruption.Silence) {
            	Log.i(LOG_TAG,"advisePlayerOnHoldStart: --> initOnHoldTones");
                CallManager_swig.initOnHoldTones();
            }

            if (useMoH || (nativeInterruption && nativeCallHandling == ENativeCallInterruption.Announcement)) {
            	Log.i(LOG_TAG,"advisePlayerOnHoldStart: --> initOnHoldPlayer");
                initOnHoldPlayer();
            }

            if (gFeatureNativeCallInterruption && nativeInterruption && nativeCallHandling == ENativeCallInterruption.Tones) {
            	Log.i(LOG_TAG,"advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");
                startCoHPlayerWithDelay(false, InitialDelay);
            }

            if (gFeatureNativeCallInterruption && nativeInterruption && nativeCallHandling == ENativeCallInterruption.Announcement) {
            	Log.i(LOG_TAG,"advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");
                _onHoldPlayerDoubleTalk = true;
                startCoHPlayerWithDelay(true, InitialDelay + getTonesLength());
            }

            if (gFeatureSendMusicOnHold == true && nativeInterruption == false && useMoH == true) {
            	Log.i(LOG_TAG,"advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");
                startCoHPlayerWithDelay(true, InitialDelay);
            }
        }
    }

    /**
     * Returns true if exactly one on hold player call id is set, or if none or both are set
     * and there are no calls; in the latter case the moh call ids are reset.
     * The caller will terminate the player.
     */
    public boolean isTerminateCoHPlayerNeed(){
    	// Example: with slots 3 and -1, stopping call 3 returns true. With slots 3 and 5 and calls
    	// present, it returns false, so the player keeps running for call 5.
    	Log.d(LOG_TAG,"isTerminateCoHPlayerNeed ");
    	boolean rc = true;
    	if( (mFirstMoHcallId != KMOHInvalidCallId) && (mSecondMoHcallId == KMOHInvalidCallId))
    	{
    		rc = true;
    	}
    	else if( (mSecondMoHcallId != KMOHInvalidCallId) && (mFirstMoHcallId == KMOHInvalidCallId))
    	{
    		rc = true;
    	}
    	else
    	{
    		if (getPhoneController().getCallCount() == 0) {
    			// reset the moh callids
    			mSecondMoHcallId = KMOHInvalidCallId;
    			mFirstMoHcallId = KMOHInvalidCallId;
    		}
    		else {
        		rc = false;
       		}
    	}
    	return rc;
    }

    /**
     * Pending timers are cancelled first, so no delayed start or tone stop fires after this call.
     * Tones are stopped unless handling is Silence. For music or an announcement, the player is
     * stopped for this call and terminated when isTerminateCoHPlayerNeed agrees. That check runs
     * before the slot is freed, so it still sees this call's slot as taken.
     */
    public void advisePlayerOnHoldStop( int call_id) {
    	Log.i(LOG_TAG,"advisePlayerOnHoldStop " + "  callid = " + call_id);
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {
            ISettingsCtrlActions mSettings = getSettingsController();
            ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption)mSettings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
            Boolean useMoH = mSettings.getBool(ESetting.PlayMusicOnHold);

            CancelDelayedStartOfCallOnHoldTimer();
            cancelCallOnHoldTimer();

            if (nativeCallHandling != ENativeCallInterruption.Silence) {
            	Log.i(LOG_TAG,"advisePlayerOnHoldStop: --> stopOnHoldTones");
                CallManager_swig.stopOnHoldTones();
                CallManager_swig.terminateOnHoldTones();
            }

            if (useMoH == true || nativeCallHandling == ENativeCallInterruption.Announcement) {
            	Log.i(LOG_TAG,"advisePlayerOnHoldStop: --> stopOnHoldPlayer mFirstMoHcallId= "  + call_id);
                if (call_id != KMOHInvalidCallId) {
                    stopOnHoldPlayer(call_id);
                }

                if (isTerminateCoHPlayerNeed()) {
                    // A call id of -1 is passed to the native terminate as 0.
                    CallManager_swig.terminateOnHoldPlayer(call_id != KMOHInvalidCallId ? call_id : 0);
                }
                resetMoHCallId(call_id);
            }
        }
    }

    /**
     * The cast truncates toward zero: (2*200 + 200 + 1000)/1000.0 = 1.6, which gives 1 second.
     */
    private int getTonesLength() {
        return (int)((2.0*toneOn + toneOff + onHoldInterval)/1000.0);
    }

    /**
     * Tones start natively on every call. Only when no tone timer is pending does it claim a
     * player slot, count the burst, and schedule the stop getTonesLength seconds later. If both
     * slots are taken, it returns with the tones playing and no stop timer.
     */
    public void startCallOnHoldTones(int call_id) {
    	Log.i(LOG_TAG,"startCallOnHoldTones enter call_id = "+ call_id);
        CallManager_swig.startCallOnHoldTones(call_id, onHoldFreq1, onHoldFreq2, toneOn, toneOff);

		if (mCallOnHoldTonesTimer != null) {
			Log.w(LOG_TAG, "mCallOnHoldTonesTimer already created!");
		}
		else {
            if (setMoHCallId(call_id) == false)
                return;

        	_onHoldTonesCounter++;

            int play_delay = getTonesLength();
			mCallOnHoldTonesTimer = new Timer();
			mCallOnHoldTonesTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Stops the tones for the call in the first slot, which is not call_id
						// when that slot was already taken.
						stopCallOnHoldTones(mFirstMoHcallId);
					}
				}, play_delay*1000);
		}
    }

    public void CancelDelayedStartOfCallOnHoldTimer() {
    	Log.i(LOG_TAG,"CancelDelayedStartOfCallOnHoldTime");
        if (mDelayedStartOfCallOnHoldTimer != null) {
        	mDelayedStartOfCallOnHoldTimer.purge();
        	mDelayedStartOfCallOnHoldTimer.cancel();
        	mDelayedStartOfCallOnHoldTimer = null;
        }
    }

    /**
     * Counts the tone bursts started. In Announcement mode, stopCallOnHoldTones asks for an extra
     * delayed tone start when this count is a multiple of 9.
     */
    private int _onHoldTonesCounter = 0;

    /**
     * Only one delayed start can be pending; a call made while one is pending is ignored with a
     * warning. delay is in seconds.
     */
    public void startCoHPlayerWithDelay(boolean isMoHPlayer, int delay) {
    	Log.i(LOG_TAG,"startCoHPlayerWithDelay isMoHPlayer = " + isMoHPlayer + " delay = "+ delay);
        if (mDelayedStartOfCallOnHoldTimer != null) {
            Log.w(LOG_TAG, "MoH delay timer already created!");
        }
        else {
            TimerTask tt;
            if (isMoHPlayer) {
                tt = new TimerTask() {
                        @Override
                        public void run() {
                            // The task clears its own timer first, so that whatever it triggers
                            // can schedule the next delayed start.
                            CancelDelayedStartOfCallOnHoldTimer();

                            // Each pass takes a held call that is in neither slot and starts its
                            // player, which claims a slot. Once both slots are full, setMoHCallId
                            // refuses further starts, so at most two calls get the player.
                            for(int i = 0; i<getPhoneController().getCallCount(); i++) {
                                // find a moh call and start the on hold player, max two at one time
                                int call_id = getMoHCallId();
                                if (call_id != KMOHInvalidCallId) {
                                	startOnHoldPlayer(call_id);
                                }
                            }
                        }
                    };
            }
            else {
                // Tones branch: plays tones to the first call found on hold, if there is one.
                tt = new TimerTask() {
                        @Override
                        public void run() {
                            CancelDelayedStartOfCallOnHoldTimer();
                            CallData cd = getCallOnHold();
                            if (cd != null) {
                                startCallOnHoldTones(cd.getCallId());
                            }
                            else {
                                Log.i(LOG_TAG, "MOH canceled: No call on hold!");
                            }
                        }
                    };
            }
            // The task runs on the Timer thread, not on mCallHandler.
            mDelayedStartOfCallOnHoldTimer = new Timer();
            mDelayedStartOfCallOnHoldTimer.schedule(tt, delay*1000);
        }
    }

    private void cancelCallOnHoldTimer() {
        if (mCallOnHoldTonesTimer != null) {
            mCallOnHoldTonesTimer.purge();
            mCallOnHoldTonesTimer.cancel();
            mCallOnHoldTonesTimer = null;
        }
    }

    /**
     * After a burst, tones are rescheduled after BaseInterval seconds while the call is still on
     * hold; the call must still exist in the phone controller. Because && binds tighter than ||,
     * the condition is true for Announcement whatever the feature flags are. For Tones it also
     * needs the feature on and a native call in progress.
     */
    public void stopCallOnHoldTones(int call_id) {
    	Log.i(LOG_TAG,"stopCallOnHoldTones callid = " + call_id);
        CallManager_swig.stopOnHoldTones();
        cancelCallOnHoldTimer();

        CallData oriCallData = getPhoneController().getCall(call_id);
        if (oriCallData.getCallState() == ECallStates.STATE_ON_HOLD) {
            boolean nativeInterruption = isNativeInterruption();
            ISettingsCtrlActions mSettings = getSettingsController();
            ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption)mSettings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);

            if (gFeatureNativeCallInterruption && nativeInterruption &&
               nativeCallHandling == ENativeCallInterruption.Tones  ||
               nativeCallHandling == ENativeCallInterruption.Announcement) {
                startCoHPlayerWithDelay(false, BaseInterval);

                if (nativeCallHandling == ENativeCallInterruption.Announcement &&
                	_onHoldTonesCounter%9 == 0) {
                    startCoHPlayerWithDelay(false, BaseInterval + getTonesLength());
                }
            }
        }
    }

    /**
     * Claims a slot before checking the settings, so the slot stays taken even when neither music
     * on hold nor an announcement applies. Returns true only when the native player started.
     */
    boolean startOnHoldPlayer(int call_id) {
		Log.i(LOG_TAG,"startOnHoldPlayer callid = " + call_id);
        boolean rc = false;
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {
			if (setMoHCallId(call_id) == true) {
				cancelCallOnHoldTimer();
				boolean nativeInterruption = isNativeInterruption();

				Log.d(LOG_TAG, "startOnHoldPlayer nativeInterruption = " + nativeInterruption);
				ISettingsCtrlActions mSettings = getSettingsController();
				ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption) mSettings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
				Boolean useMoH = mSettings.getBool(ESetting.PlayMusicOnHold);
				if (useMoH == true
						|| (nativeInterruption && nativeCallHandling == ENativeCallInterruption.Announcement)) {
					Log.i(LOG_TAG, "startOnHoldPlayer call native");
					rc = CallManager_swig.startOnHoldPlayer(call_id);
				}
			}
        }

        return rc;
    }
    /**
     * Cancels the tone timer and stops the native player for the call. The slot is left for the
     * caller to free.
     */
    boolean stopOnHoldPlayer(int call_id) {
		Log.i(LOG_TAG,"stopOnHoldPlayer enter call_id = " + call_id);
        boolean rc = false;
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {
            cancelCallOnHoldTimer();
            rc = CallManager_swig.stopOnHoldPlayer(call_id);
        }
        return rc;
    }

    /**
     * When the native-interruption feature is on and the first slot is set, stops that call's
     * player and schedules the next announcement cycle.
     */
    private void OnHoldPlayerCallback(int status) {

		Log.i(LOG_TAG,"OnHoldPlayerCallback status: call id = " + mFirstMoHcallId);

        if (mFirstMoHcallId != KMOHInvalidCallId && gFeatureNativeCallInterruption) {
            stopOnHoldPlayer(mFirstMoHcallId);
            scheduleHoldPlayerReplay();
        }
    }

    /**
     * Acts only for a native call with Announcement handling. Tones return after BaseInterval
     * seconds. The first replay after advisePlayerOnHoldStart also asks for a player start after
     * BaseInterval plus the tone length, 5 + 1 = 6 seconds.
     */
    private void scheduleHoldPlayerReplay(){
		Log.i(LOG_TAG,"scheduleHoldPlayerReplay enter");
        CancelDelayedStartOfCallOnHoldTimer();
        cancelCallOnHoldTimer();
        ISettingsCtrlActions mSettings = getSettingsController();
        ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption)mSettings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
        Boolean useMoH = mSettings.getBool(ESetting.PlayMusicOnHold);

        boolean nativeInterruption = isNativeInterruption();

        if (nativeInterruption && nativeCallHandling == ENativeCallInterruption.Announcement) {
	   		Log.i(LOG_TAG,"scheduleHoldPlayerReplay Tones Announcement recall");
            startCoHPlayerWithDelay(false,BaseInterval);
            if(_onHoldPlayerDoubleTalk) {
	    		Log.i(LOG_TAG,"scheduleHoldPlayerReplay Announcement recall PlayerDoubleTalk");
                _onHoldPlayerDoubleTalk = false;
                startCoHPlayerWithDelay(true, BaseInterval + getTonesLength());
            }
        }
    }

    /**
     * Example: with both slots at -1, id 2 fills the first and id 4 the second; id 6 then fails
     * with false. The same id passed twice fills both slots.
     */
    private boolean setMoHCallId(int call_id) {
    	Log.d(LOG_TAG,"setMoHCallId call_id =" + call_id + " first = " + mFirstMoHcallId + " sec = " + mSecondMoHcallId);
        if (mFirstMoHcallId == KMOHInvalidCallId) {
            mFirstMoHcallId = call_id;
        }
        else {
            if (mSecondMoHcallId != KMOHInvalidCallId) {
    			Log.e(LOG_TAG,"setMoHCallId invalid call_id =" + call_id);
                return false;
            }
            mSecondMoHcallId = call_id;
        }
        return true;
    }

    private boolean isPlayerExistForCallId(int call_id) {
        if (mFirstMoHcallId == call_id || mSecondMoHcallId == call_id)
            return true;
        return false;
    }

    /**
     * Returns the first held call that is in neither slot, or -1 when there is none.
     */
    public int getMoHCallId()
    {
		Log.d(LOG_TAG, "getMoHCallId: ");
		ArrayList<CallData> calls = getPhoneController().getCallListCopy();

		//
		// Works on a copy of the call list.
		for (CallData call : calls) {
			if (call.getCallState() == ECallStates.STATE_ON_HOLD
					&& call.getCallId() != mFirstMoHcallId
					&& call.getCallId() != mSecondMoHcallId) {
				Log.d(LOG_TAG, "getMoHCallId: " + call.getCallId());
				return call.getCallId();
			}
		}

		return KMOHInvalidCallId;
    }


    /**
     * Frees every slot holding call_id. Passing -1 matches the free slots and leaves them at -1.
     */
    public void resetMoHCallId(int call_id)
    {
		Log.d(LOG_TAG, "resetMoHCallId: " + call_id + " first = "
				+ mFirstMoHcallId + " sec= " + mSecondMoHcallId);
        if( call_id == mFirstMoHcallId)
        {
            mFirstMoHcallId = KMOHInvalidCallId;
        }

        if( call_id == mSecondMoHcallId)
        {
            mSecondMoHcallId = KMOHInvalidCallId;
        }
    }

	public String getPublicIpAddress(int call_id) {
		return SipMain_swig.getPublicIPAddress(call_id);
	}
	
	/**
	 * Same flow and result codes as dial, but calls makeCallAsAVP and leaves the fallback fields
	 * unchanged, so they still describe the dial that was redialed.
	 */
	public int reDialAsAVP(String dialString, String nickname, boolean enableVideo) {
    	Log.i(LOG_TAG, "redial: " + dialString+ " using "+ nickname + (enableVideo ? " video call" : " audio call"));
    	Log.printlnSimplified(4, "Call", "dial: " + dialString+ " using "+ nickname + (enableVideo ? " video call" : " audio call"));
    	
    	int rc = 0; // Fail
    	ISettingsCtrlActions settingsCtrl = getSettingsController();
    	if (	(settingsCtrl != null && settingsCtrl.genbandEnabled()) && 
    			(Utils.isWifiEnabled() == false && Utils.isMobileNetworkEnabled()) &&
    			(	is3GVoIPAllowed(false) == false    )) {
    		Log.w(LOG_TAG, "3G calls are not allowed!");
    		rc = 0;
    	}
    	else {
	    	boolean forceHoldOnRinging = false;
	    	if (settingsCtrl != null) {
	    		forceHoldOnRinging = !settingsCtrl.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
	    	}
			IPhoneCtrlEvents phoneCtrl = getPhoneController();
			boolean isNativeCallRinging = false;
			boolean isNativeCallInProgress = false;
			if (phoneCtrl != null) {
				isNativeCallRinging = phoneCtrl.isNativeCallRinging();
				isNativeCallInProgress = phoneCtrl.isNativeCallInProgress();
			}
			if (   (forceHoldOnRinging && isNativeCallRinging)
					|| isNativeCallInProgress){
				SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
				mSoundMgr.setNullDevice();
			}else{
		    	SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
		    	mSoundMgr.setDevice();
			}
			int status = CallManager_swig.makeCallAsAVP(dialString, nickname, enableVideo);
	
			if (status < 0) {
				if (getPhoneController().getCallListCopy().size() < 1) {
					SoundManager mSoundMgr = SipStackManager.getInstance().getSoundMgr();
					mSoundMgr.setNoDevice();
				}
	
				if (status >= -1) {
					rc = 0;
				}
				else {
					rc = status;
				}
			}
			else {
							
		        mDialedWithVideo = enableVideo;
		        mDialedWithVideoPrevCallId = -1;
		        if (getPhoneController().getCallCount() > 0) {
		        	mDialedWithVideoPrevCallId = getPhoneController().getCallListCopy().get(0).getCallId();
		        }
		        rc = 1;
			}
    	}
		
		return rc;
    }
    
}
