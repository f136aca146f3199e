package com.lanvino.common.suainterface.stub;

import com.lanvino.common.suainterface.stub.SipEngine.Account;
import com.lanvino.common.suainterface.stub.SipEngine.Call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Plain stand-in for the native call and media side behind CallManager_swigJNI (the library can't
 * be had); the state lives in SipEngine. An outgoing call on a known account goes through
 * calling and early (180), then, RING_MILLIS later on the app's clock, confirmed (200) with
 * active media, as if the far end answered; hold,
 * resume, DTMF, transfer and hang-up are acknowledged and reported back through CallManager's
 * callbacks. A URI that doesn't parse is refused at once with the invalid-URI status, as the stack
 * does. Calls come in from the network: SipEngine.incomingCall stands for it. Members not written here
 * keep Robolectric's default (0, false, null).
 */
@Implements(className = "com.lanvino.common.suainterface.jni.CallManager_swigJNI", isInAndroidSdk = false)
public class ShadowCallManager_swigJNI
{
	/** How long the far end rings before it answers. */
	static final int RING_MILLIS = 1000;

	private static int place(String uri, String nickname, boolean video)
	{
		synchronized (SipEngine.class)
		{
			Account account = SipEngine.account(nickname);
			if (!SipEngine.initialized || account == null || uri == null)
				return -1;
			if (!SipEngine.validUri(uri))
				return -ShadowSipMain_swigJNI.STATUS_INVALID_URI;
			int id = 0;
			while (SipEngine.calls.containsKey(id))
				id++;
			if (id >= SipEngine.MAX_CALLS)
				return -1;
			Call call = new Call(id, account, uri, video);
			SipEngine.calls.put(id, call);
			SipEngine.callState(call, 1, 0, "");
			SipEngine.callState(call, 3, 180, "Ringing");
			SipEngine.later(RING_MILLIS, () -> {
				synchronized (SipEngine.class)
				{
					if (SipEngine.calls.get(call.id) == call && !call.confirmed)
					{
						// The answer's SDP sets up the media, then the call is confirmed.
						call.confirmed = true;
						SipEngine.mediaState(call);
						SipEngine.callState(call, 5, 200, "OK");
					}
				}
			});
			return id;
		}
	}

	@Implementation
	protected static int makeCall(String uri, String nickname, boolean enableVideo)
	{
		return place(uri, nickname, enableVideo);
	}

	@Implementation
	protected static int makeCallAsAVP(String uri, String nickname, boolean enableVideo)
	{
		return place(uri, nickname, enableVideo);
	}

	private static boolean end(int callId, int code, String reason)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.calls.get(callId);
			if (call == null)
				return false;
			SipEngine.disconnect(call, code, reason);
			return true;
		}
	}

	/**
	 * A confirmed call ends with normal clearing, one still ringing is cancelled. Its callers (the
	 * in-call screens) take a result other than 0 as success; 0 is an unknown call.
	 */
	@Implementation
	protected static int CallManager_hangup(int callId)
	{
		Call call;
		synchronized (SipEngine.class)
		{
			call = SipEngine.calls.get(callId);
		}
		if (call == null)
			return 0;
		return (call.confirmed ? end(callId, 200, "Normal call clearing") : end(callId, 487, "Request Terminated")) ? 1 : 0;
	}

	@Implementation
	protected static boolean hangupBusy(int callId)
	{
		return end(callId, 486, "Busy Here");
	}

	@Implementation
	protected static boolean rejectCall(int callId, int code, String reason)
	{
		return end(callId, code, reason == null ? "" : reason);
	}

	@Implementation
	protected static boolean hangupAll()
	{
		synchronized (SipEngine.class)
		{
			for (Call call : new ArrayList<Call>(SipEngine.calls.values()))
				SipEngine.disconnect(call, 200, "Normal call clearing");
			return true;
		}
	}

	@Implementation
	protected static boolean answer(int callId, boolean videoOn, boolean offerVideo)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.calls.get(callId);
			if (call == null || call.confirmed)
				return false;
			call.confirmed = true;
			SipEngine.mediaState(call);
			SipEngine.callState(call, 5, 200, "OK");
			return true;
		}
	}

	@Implementation
	protected static boolean sendRinging(int callId)
	{
		synchronized (SipEngine.class)
		{
			return SipEngine.calls.containsKey(callId);
		}
	}

	@Implementation
	protected static boolean hold(int callId, int useOldStyle)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.confirmedCall(callId);
			if (call == null || call.held)
				return false;
			call.held = true;
			SipEngine.mediaState(call);
			return true;
		}
	}

	@Implementation
	protected static boolean resume(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.confirmedCall(callId);
			if (call == null || !call.held)
				return false;
			call.held = false;
			SipEngine.mediaState(call);
			return true;
		}
	}

	private static boolean dtmf(int callId, String digits)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.confirmedCall(callId);
			if (call == null || digits == null || digits.length() == 0)
				return false;
			call.dtmf.append(digits);
			return true;
		}
	}

	@Implementation
	protected static boolean sendDtmf2833(int callId, String digits)
	{
		return dtmf(callId, digits);
	}

	@Implementation
	protected static boolean sendDtmfInfo(int callId, String digits)
	{
		return dtmf(callId, digits);
	}

	@Implementation
	protected static boolean send_DtmfInband(int callId, String digits)
	{
		return dtmf(callId, digits);
	}

	/** The transfer target accepts; the transferred call then ends, as the far end hangs up. */
	@Implementation
	protected static boolean transfer(int callId, String uri)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.confirmedCall(callId);
			if (call == null || uri == null || uri.length() == 0)
				return false;
			SipEngine.callBack(SipEngine.callManager, "OnTransferStatus", callId, 200);
			SipEngine.disconnect(call, 200, "Normal call clearing");
			return true;
		}
	}

	@Implementation
	protected static boolean transferReplaces(int callId1, int callId2)
	{
		synchronized (SipEngine.class)
		{
			Call call1 = SipEngine.confirmedCall(callId1);
			Call call2 = SipEngine.confirmedCall(callId2);
			if (call1 == null || call2 == null)
				return false;
			SipEngine.callBack(SipEngine.callManager, "OnTransferStatus", callId1, 200);
			SipEngine.disconnect(call1, 200, "Normal call clearing");
			SipEngine.disconnect(call2, 200, "Normal call clearing");
			return true;
		}
	}

	@Implementation
	protected static int connectConference(int callId1, int callId2)
	{
		synchronized (SipEngine.class)
		{
			return (SipEngine.confirmedCall(callId1) != null && SipEngine.confirmedCall(callId2) != null) ? 0 : -1;
		}
	}

	@Implementation
	protected static int disconnectFromConference(int callId1, int callId2)
	{
		return connectConference(callId1, callId2);
	}

	@Implementation
	protected static boolean recoverCall(int callId, int transportType, int keepAlive, int globalIp, boolean vpnActive)
	{
		synchronized (SipEngine.class)
		{
			return SipEngine.calls.containsKey(callId);
		}
	}

	@Implementation
	protected static boolean isAudioMediaActiveForCall(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.confirmedCall(callId);
			return call != null && !call.held;
		}
	}

	@Implementation
	protected static void setMicMute(boolean on)
	{
		SipEngine.micMute = on;
	}

	@Implementation
	protected static void toggleMicMute()
	{
		SipEngine.micMute = !SipEngine.micMute;
	}

	@Implementation
	protected static boolean isMicMute()
	{
		return SipEngine.micMute;
	}

	/** The transmit gain of a conference slot (the audio gain test's slot 0 is the sound device): taken for any slot. */
	@Implementation
	protected static boolean setTxLevel(int slot, int level)
	{
		return slot >= 0;
	}

	@Implementation
	protected static void startRecording()
	{
		SipEngine.recording = true;
		SipEngine.recordingPaused = false;
	}

	@Implementation
	protected static void stopRecording()
	{
		SipEngine.recording = false;
		SipEngine.recordingPaused = false;
	}

	@Implementation
	protected static void pauseRecording()
	{
		SipEngine.recordingPaused = SipEngine.recording;
	}

	@Implementation
	protected static void resumeRecording()
	{
		SipEngine.recordingPaused = false;
	}

	@Implementation
	protected static boolean isRecordingActive()
	{
		return SipEngine.recording;
	}

	@Implementation
	protected static boolean isRecordingPaused()
	{
		return SipEngine.recordingPaused;
	}

	@Implementation
	protected static boolean initCallStat(int callId)
	{
		return sendRinging(callId);
	}

	@Implementation
	protected static boolean initVideoStat(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.calls.get(callId);
			return call != null && call.videoTx;
		}
	}

	/** Packet counters of the statistics array; no RTP flows, so all are 0. */
	@Implementation
	protected static int[] getCallStatParams(boolean video)
	{
		return new int[8];
	}

	/**
	 * What the engine knows of a live or ended call, one "title  value" row each, as the call
	 * statistics dialog shows them and the analytics report carries them; no RTP flows, so there
	 * are no packet figures. Empty for an unknown call.
	 */
	@Implementation
	protected static String getCallStats(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.calls.containsKey(callId) ? SipEngine.calls.get(callId) : SipEngine.ended.get(callId);
			if (call == null)
				return "";
			long end = call.endedAt != 0 ? call.endedAt : SystemClock.uptimeMillis();
			long seconds = call.answeredAt == 0 ? 0 : (end - call.answeredAt) / 1000;
			String state = call.endedAt != 0 ? "Ended" : call.held ? "On hold" : call.confirmed ? "Connected" : "Ringing";
			return String.format("%-14s  %s\n%-14s  %s\n%-14s  %s\n%-14s  %d:%02d\n", "Remote party", call.remoteUri,
					"Codec", SipEngine.CODEC, "State", state, "Duration", seconds / 60, seconds % 60);
		}
	}

	@Implementation
	protected static String getVqmonFinalReprot(int callId)
	{
		return getCallStats(callId);
	}

	@Implementation
	protected static boolean initOnHoldPlayer(String fileName, boolean noLoop)
	{
		return true;
	}

	@Implementation
	protected static boolean startOnHoldPlayer(int callId)
	{
		return true;
	}

	@Implementation
	protected static boolean stopOnHoldPlayer(int callId)
	{
		return true;
	}

	@Implementation
	protected static boolean terminateOnHoldPlayer(int callId)
	{
		return true;
	}

	@Implementation
	protected static boolean startCallOnHoldTones(int callId, int toneFreq1, int toneFreq2, int toneOn, int toneOff)
	{
		return true;
	}

	@Implementation
	protected static boolean stopOnHoldTones()
	{
		return true;
	}
}
