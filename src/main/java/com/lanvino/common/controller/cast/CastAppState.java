/*
 * Holds the app state that drives casting: the active call, whether video is on, a call-stats
 * string and the active IM session. Each setter returns whether the state counts as changed. Only
 * the call and video setters compare the old and new values; the other two always return true.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.suainterface.CallData;

public class CastAppState {

	private CallData mActiveCall = null;
	private boolean mVideoActive = false;
	private String mCallStatsStr = null;
	private ImSession mActiveImSession = null;
	
	public CallData getActiveCall() {
		return mActiveCall;
	}
	
	public boolean setActiveCall(CallData call) {
		// A change is a null/non-null switch, or two non-null calls whose getCallId() values
		// differ when compared with !=.
		boolean activeCallChanged = ((mActiveCall == null && call != null) ||
									 (mActiveCall != null && call == null) ||
									 (mActiveCall != null && call != null && mActiveCall.getCallId() != call.getCallId()));
		mActiveCall = call;
		return activeCallChanged;
	}
	
	public boolean setVideoActive(boolean videoActive) {
		boolean videoActiveChanged = false;
		if (mVideoActive != videoActive) {
			mVideoActive = videoActive;
			videoActiveChanged = true;
		}
		return videoActiveChanged;
	}
	
	public boolean setCallStatsStr(String callStatsStr) {
		mCallStatsStr = callStatsStr;
		return true;
	}
	
	public boolean setActiveImSession(ImSession session) {
		mActiveImSession = session;
		return true;
	}
}
