/*
 * Holds the state of a single SIP call: who the remote party is, call status and codec, hold,
 * conference and transfer flags, timestamps, display and photo data, video state and analytics
 * flags. Both constructors run init, which resets every flag and parses the remote URI in a fixed
 * order. The display name is parsed first because the user-name fallback reads it. setRemoteUri
 * repeats that parsing when the remote party changes. Apart from the parsing helpers, the members
 * are plain getters and setters; other code drives the call state, and no setter checks another.
 */
package com.lanvino.common.suainterface;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class CallData
{	
	private int mCallId;

	private String mRemoteUri;
	private String mRemoteUser;
	private String mRemoteDomain;
	/**
	 * "user@domain" form of the remote URI, with the "sip:" prefix, anything from the first '>',
	 * percent escapes and ';' parameters removed by cleanUsernameAndDomain.
	 */
	private String mRemoteUserWithDomain;
	/**
	 * When non-empty, extractDisplayName parses this value instead of the URI. The one-argument
	 * constructor sets it to "".
	 */
	private String mRemoteUserNoDialPlanApplied;
	private String mRemoteSipDisplayName;
	private String mRemoteUserFacebookUid;
	
	private int mStatusCode;
	private String mStatusText;
	private String mMediaCodec;
	private boolean mIsEncrypted;
	
	/**
	 * Neither state is set by init, so both stay null until setCallState or setPrevCallState is
	 * called; toString then prints "null" for mState.
	 */
	private ICallStateObserver.ECallStates mState;
	private ICallStateObserver.ECallStates mPrevState;

    private boolean mForcedHoldByNativeCall; // for incoming native calls while in a VOIP call
    private boolean mForcedHoldByVOIPCall; // for outgoing VOIP calls while in a Native call
	private boolean mOnHold;
	private boolean mRemoteHold;
	private boolean mVideoRemoteHold;
	
	private boolean mInConference;
	private boolean mPreConfHold = false;

	private boolean mDuplicate;
	private boolean mCallCancelled;
	private boolean mCallRejected;
	private boolean mCallDispositionVM;
	private boolean mHangupRequested;
	private String mTransferUri;
	/**
	 * -1 means no call is waiting to be answered; init resets it to that.
	 */
	private int     mCallIdToBeAnswered;
	/**
	 * Set together with mNewCall by setToResume, so the flag and the call that caused the hold
	 * always change at once.
	 */
	private boolean mHoldDueToNewCall = false;
	private CallData mNewCall = null;

	private String mContactDisplayName;
	private String mContactPhotoId;
	private Bitmap mPhoto;
	private Bitmap mRemotePhoto;
	private String mAccountNickname;
	private String mContactMethod;

	/**
	 * Uptime-based, unlike the wall-clock timestamps below: it holds creation time until
	 * setCallAnswerTimestamp moves it to the answer moment.
	 */
	private long mCallTimer;	
	private long mCallStartTimestamp;
	private long mCallAnswerTimestamp;
	private long mCallDisconnectTimestamp;
    private boolean mCallRedirected;
    private String mForwardTo;
    
	/**
	 * Only 0 means outgoing; toString prints "incoming" for any other value, and init starts every
	 * call as 1.
	 */
	private int mDirection;

	private boolean mEnterpriseCall = false;
	private boolean mCallBeingReplaced;
    private boolean suppressLog;
    private boolean suppressMissedCall;
    private boolean mDisconnectEventProcessed;
    
    /**
     * Stays None until one of the resetSRTPModeTo methods runs, so isSRTPInSAVPMode is false for a
     * fresh call.
     */
    private ECallSrtpFallbackState mSrtpFallbackState;

    public enum EVideoState
    {
        Stopped,
        Incoming,
        Started,
    }

    public enum EVideoCapturingState
    {
        Stopped,
        Started,
        Paused
    }

    public enum EVideoRenderingState
    {
        Stopped,
        Started,
        Paused,
    }

    public enum EOrientation
    {
        /**
         * Values are rotations in degrees; the two landscape constants are 270 and 90, which is
         * what isLandscape tests.
         */
        Portariat(0),
        LandscapeLeft(270),
        LandscapeRight(90),
        PortariatRreverse(180);
        
        private int mValue;
        private EOrientation(int value) { mValue = value; }
        public int getValue() { return mValue; }
        public boolean isLandscape() { return this == LandscapeLeft || this == LandscapeRight; }
    }
    
    public enum ERotation
    {
    	Zero(0),
    	Ninety(90);
    	
        private int mValue;
        private ERotation(int value) { mValue = value; }
    }
    
    public enum EVideoEvent
    {
        IncomingVideo,
        VideoStarted,
        VideoStopped,
        CapturingStarted,
        CapturingStopped,
        RenderingStarted,
        RenderingSizeChanged,
        RenderingStopped,
        RemoteOrientation,
        ReceivingVideoChanged,
        TransmitPaused,
        TransmitResumed,
    }
	
    public static class VideoData
	{
	    /**
	     * Integer fields use -1 for "not reported yet", and the Boolean fields below use null for
	     * "not chosen yet", so callers can tell unset from false.
	     */
	    private EVideoState mState = EVideoState.Stopped;
	    private boolean mRejected = false;
	    private EVideoRenderingState mRenderingState = EVideoRenderingState.Stopped;
	    private int mRenderWidth = -1;
	    private int mRenderHeight = -1;
	    private int mRenderFps = -1;
	    private boolean mReceivingVideo = false;
	    private EVideoCapturingState mCapturingState = EVideoCapturingState.Stopped;
	    private int mCaptureQualityLevel = -1;
	    private int mCaptureFps = -1;
	    private Boolean mCaptureAutoStart = null;
	    private int mCameraFacing = -1;
	    private EOrientation mLocalOrientation = EOrientation.Portariat;
	    private ERotation mRemoteRotation = ERotation.Ninety;
	    private EVideoEvent mLastEvent = null;
	    private boolean mFullscreenVideo = false;
	    private Boolean mSpeakerphoneMode = null;
	    
        public EVideoState getState() { return mState; }
        public boolean getRejected() { return mRejected; }
        public int getRenderWidth() { return mRenderWidth; }
        public int getRenderHeight() { return mRenderHeight; }
        public int getRenderFps() { return mRenderFps; }
        public boolean getReceivingVideo() { return mReceivingVideo; }
        public int getCaptureQualityLevel() { return mCaptureQualityLevel; }
        public Boolean getCaptureAutoStart() { return mCaptureAutoStart; }
        public int getCameraFacing() { return mCameraFacing; }
        public EOrientation getLocalOrientation() { return mLocalOrientation; }
        public ERotation getRemoteRotation() { return mRemoteRotation; }
        public EVideoEvent getLastEvent() { return mLastEvent; }

        public void setState(EVideoState state)
	    {
	        mState = state;
	    }
        public void setRejected(boolean rejected)
        {
            mRejected = rejected;
        }
        public void setRenderingState(EVideoRenderingState rendreingState)
        {
            mRenderingState = rendreingState;
        }
        
        public void setRenderWidth(int renderWidth)
        {
            mRenderWidth = renderWidth;
        }
        
        public void setRenderHeight(int renderHeight)
        {
            mRenderHeight = renderHeight;
        }
        
        public void setRenderFps(int renderFps)
        {
            mRenderFps = renderFps;
        }
        
        public void setReceivingVideo(boolean receivingVideo)
        {
            mReceivingVideo = receivingVideo;
        }
        
        public void setCapturingState(EVideoCapturingState capturingState)
        {
            mCapturingState = capturingState;
        }

        public void setCaptureQualityLevel(int captureQualityLevel)
        {
            mCaptureQualityLevel = captureQualityLevel;
        }

        public void setCaptureAutoStart(boolean captureAutoStart)
        {
            mCaptureAutoStart = captureAutoStart;
        }
        
        public void setCameraFacing(int facing)
        {
            mCameraFacing = facing;
        }
        
        public void setLocalOrientation(EOrientation localOrientation)
        {
            mLocalOrientation = localOrientation;
        }
        
        /**
         * Maps the remote flag to a rotation: 0 gives Zero, and 1 or any other value gives Ninety,
         * e.g. 2 yields Ninety.
         */
        public void setRemoteRotation(int remoteOrient)
        {
			if (remoteOrient == 0)
				mRemoteRotation = ERotation.Zero;
			else if (remoteOrient == 1)
				mRemoteRotation = ERotation.Ninety;
			else
				mRemoteRotation = ERotation.Ninety;
        }
        
        public void setLastEvent(EVideoEvent event)
        {
            mLastEvent = event;
        }

        public Boolean getSpeakerphoneMode() { return mSpeakerphoneMode; }
        public void setSpeakerphoneMode(Boolean speakerphoneMode) { mSpeakerphoneMode = speakerphoneMode; }
        
        @Override
        public VideoData clone() {
        	VideoData result = new VideoData();
        	result.mState = mState;
        	result.mRejected = mRejected;
        	result.mRenderingState = mRenderingState;
        	result.mRenderWidth = mRenderWidth;
        	result.mRenderHeight = mRenderHeight;
        	result.mRenderFps = mRenderFps;
        	result.mReceivingVideo = mReceivingVideo;
        	result.mCapturingState = mCapturingState;
        	result.mCaptureQualityLevel = mCaptureQualityLevel;
        	result.mCaptureFps = mCaptureFps;
        	result.mCaptureAutoStart = mCaptureAutoStart;
        	result.mCameraFacing = mCameraFacing;
        	result.mLocalOrientation = mLocalOrientation;
        	result.mRemoteRotation = mRemoteRotation;
        	result.mFullscreenVideo = mFullscreenVideo;
        	result.mSpeakerphoneMode = mSpeakerphoneMode;

        	return result;
        }

	}

	private VideoData mVideoData;
	/**
	 * Per-call flags gathered for analytics; CallData creates one in init and exposes it through
	 * getAnalyticsData.
	 */
	static public class AnalyticsData {
		private boolean mIsOneWayAudioObserved = false;
		/**
		 * Only ever set to true through CallData.setInConference, so it records whether the call
		 * was in a conference at any point.
		 */
		private boolean mWasInConference = false;
		private String mIpAddress = "";
		private boolean mNetworkAddrChanged = false;

		public boolean isOneWayAudio() {
			return mIsOneWayAudioObserved;
		}

		public void setOneWayAudio(boolean isOneWayAudioObserved) {
			this.mIsOneWayAudioObserved = isOneWayAudioObserved;
		}

		public void setIPAddress(String ip_address) {
			this.mIpAddress = ip_address;
		}

		public String getIPAddress() {
			return mIpAddress;
		}

		public void setNetworkAddressChanged(boolean isAddrChanged) {
			mNetworkAddrChanged = isAddrChanged;
		}

		public boolean isNetworkAddressChanged() {
			return mNetworkAddrChanged;
		}
		
		public void setWasInConference(boolean wasInConference) {
			mWasInConference = wasInConference;
		}
		
		public boolean isWasInConference() {
			return mWasInConference;
		}
	}

	/**
	 * 0 means no transfer status has been reported; isTransferPossible treats it as allowing a
	 * transfer.
	 */
	private int mTransferStatusCode = 0;
	private boolean mIsCallRecorded = false;
	private boolean mIsPoorNetwork = false;
	private AnalyticsData mAnalyticsData;


	// SRTP fallback mode of the call (plain AVP or secure SAVP)
	private enum ECallSrtpFallbackState
	{
		ECallSrtpFallbackStateNone,
		ECallSrtpFallbackStateAVP,
		ECallSrtpFallbackStateSAVP,
	}
	
	
	/**
	 * remoteUri must not be null, because extractDisplayName calls trim on it.
	 */
	public CallData(int aCallId, String remoteUri)
	{
		Log.d("CallData", "new callData - callId " + aCallId + " remoteUri " + remoteUri);
		init(aCallId, remoteUri, "");
	}

	public CallData(int aCallId, String remoteUri, String remoteUserWithoutDialplan)
	{
		Log.d("CallData", "new callData - callId " + aCallId + " remoteUri " + remoteUri + " remoteUserWithoutDialplan: " + remoteUserWithoutDialplan);
		init(aCallId, remoteUri, remoteUserWithoutDialplan);
	}
	
	
	/**
	 * The order matters. mRemoteUserNoDialPlanApplied must be set before extractDisplayName, which
	 * reads it, and the display name must be set before extractUserName, which falls back to it
	 * when the URI has no usable '@'.
	 */
	private void init(int aCallId, String remoteUri, String remoteUserWithoutDialplan)
	{		
		mVideoData = new VideoData();
		mCallId = aCallId;
		mRemoteUri = remoteUri;
		mRemoteUserNoDialPlanApplied = remoteUserWithoutDialplan;

		mRemoteSipDisplayName = extractDisplayName(mRemoteUri);
	
		mRemoteUser = new String();
		// The domain is taken from the cleaned "user@domain" form, e.g. "100@host" gives "host".
		mRemoteUserWithDomain = cleanUsernameAndDomain(remoteUri);
		mRemoteDomain = extractDomain(mRemoteUserWithDomain);
		// Parses the raw URI, not the cleaned one. For "\"Front Desk\" <sip:100@host>", the text
		// after '<' is "sip:100@host>", the part before '@' is "sip:100", and stripping "sip:"
		// leaves "100".
		mRemoteUser = extractUserName(remoteUri,true);
		
		mStatusCode = 0;
		mStatusText = new String("");
		mMediaCodec = new String("");
		mIsEncrypted = false;
		mOnHold = false;
	
		mRemoteHold = false;
		mVideoRemoteHold = false;
		
		mInConference = false;
		mCallCancelled = false;
		mCallRejected = false;
		mForcedHoldByNativeCall = false;
		mForcedHoldByVOIPCall = false;
        mHoldDueToNewCall = false;
        mNewCall = null;
        mCallRedirected = false;
        mCallDispositionVM = false;
        mHangupRequested = false;
        mTransferUri = null;
        mCallIdToBeAnswered = -1;
	
		mContactDisplayName = new String();
		mContactPhotoId = null;
		// Uptime drives the in-call timer, while the wall-clock start time is what toString and
		// log entries report.
		mCallTimer = SystemClock.uptimeMillis();
        mCallStartTimestamp = System.currentTimeMillis();
		mCallAnswerTimestamp = 0;
		mCallDisconnectTimestamp = 0;
		// direction: 0 = outgoing, 1 = incoming
		mDirection = 1;
	
		mAccountNickname = new String("");
		mPreCallPresence = null;
		
		mCallBeingReplaced = false;
        suppressLog = false;
        suppressMissedCall = false;
        mDisconnectEventProcessed = false;
        mIsCallRecorded = false;
        mAnalyticsData = new CallData.AnalyticsData();

		mSrtpFallbackState = ECallSrtpFallbackState.ECallSrtpFallbackStateNone;
	}
	
	/**
	 * Builds a three-line debug summary. Empty URI, user and status text are left out, as is a
	 * null previous state.
	 */
	@Override
	public String toString()
	{
		StringBuilder data = new StringBuilder();
		data.append("call id: ");
		data.append(mCallId);
		if (!TextUtils.isEmpty(mRemoteUri)) {
			data.append(", mRemoteUri: "+mRemoteUri);
		}
		if (!TextUtils.isEmpty(mRemoteUser)) {
			data.append(", mRemoteUser: "+mRemoteUser);
		}
		data.append(", mDirection: "+(mDirection == 0 ? "outgoing"  : "incoming"));   
		data.append('\n');
		data.append("mState: "+mState);
		if (mPrevState != null) {
			data.append(", mPrevState: "+mPrevState.toString());
		}
		data.append(", mStatusCode: "+mStatusCode);
		if (!TextUtils.isEmpty(mStatusText)) {
			data.append(", mStatusText: "+mStatusText);
		}
		data.append('\n');
		data.append("Timestamps: ");
		data.append("Start: "+mCallStartTimestamp);
		data.append(", answer: "+mCallAnswerTimestamp);
		data.append(", disconnect: "+mCallDisconnectTimestamp);
		data.append('\n');
		data.append("onHold: ");
		data.append(mOnHold);
		data.append(", mRemoteHold: ");
		data.append(mRemoteHold);
		data.append(", mCallCancelled: ");
		data.append(mCallCancelled);
		data.append(", mCallRedirected: ");
		data.append(mCallRedirected);
		data.append(", mForcedHoldByNativeCall: ");
		data.append(mForcedHoldByNativeCall);
		data.append(", mForcedHoldByVOIPCall: ");
		data.append(mForcedHoldByVOIPCall);
		data.append(", mHoldDueToNewCall: ");
		data.append(mHoldDueToNewCall);
		return data.toString();
	}
	
	public String getRemoteUserFacebookUid() {
		return mRemoteUserFacebookUid;
	}
	
	public void setRemoteUserFacebookUid(String aRemoteUserFacebookUid) {
		this.mRemoteUserFacebookUid = aRemoteUserFacebookUid;
	}
	
	public int getCallId()
	{
		return mCallId;
	}
	
	public void setCallId(int aCallId)
	{
		mCallId = aCallId;
	}
	
	public String getRemoteUri() 
	{
		return mRemoteUri;
	}
	
	public String getRemoteUser() 
	{
		return mRemoteUser;
	}

	public String getRemoteUserWithDomain() 
	{
		return mRemoteUserWithDomain;
	}
	
	public String getRemoteUserNoDialPlanApplied()
	{
		return mRemoteUserNoDialPlanApplied;
	}
	
	public void setRemoteUserNoDialPlanApplied(String value)
	{
		mRemoteUserNoDialPlanApplied = value;
	}

	public String getContactDisplayName()
	{
		return mContactDisplayName;
	}


	/**
	 * Prefers the contact name from the address book and falls back to the SIP display name parsed
	 * from the URI. The result is then URL-decoded, so "Front%20Desk" becomes "Front Desk".
	 */
	public String getRemoteDisplayName()
	{
		String lsReturnValue = "";
		
		if (!TextUtils.isEmpty(mContactDisplayName))
		{
			lsReturnValue = mContactDisplayName;
		}
		
		if ((lsReturnValue == null) || TextUtils.isEmpty(lsReturnValue))
		{
			lsReturnValue = mRemoteSipDisplayName;
		}
		
		return Uri.decode(lsReturnValue);
	}

	public void setContactDisplayName(String name)
	{
		Log.d("CallData", "setContactDisplayName " + name);
		mContactDisplayName = name;
	}
	
	public String getRemotePhotoId() 
	{
		return mContactPhotoId;
	}
	
	public void setRemotePhotoId(String photoId) 
	{
		mContactPhotoId = photoId;
	}	
	
    public Bitmap getPhoto() 
    {
        return mPhoto;
    }
    
    public void setPhoto(Bitmap photo) 
    {
        mPhoto = photo;
        
    }

	public Bitmap getRemotePhoto()
	{
		return mRemotePhoto;
	}
	
	public void setRemotePhoto(Bitmap remotePhoto)
	{
		mRemotePhoto = remotePhoto;
	}
	
	public void setRemoteUri(String remoteUri) 
	{
		mRemoteUri = remoteUri;
		
		//remote user used for mRemoteSipDisplayName, remote user + domain and consequently for user name
		mRemoteSipDisplayName = extractDisplayName(remoteUri);		
		mRemoteUserWithDomain = cleanUsernameAndDomain(remoteUri);
		// Unlike init, this passes the already cleaned "user@domain" string, so the '<' handling
		// in extractUserName has nothing to strip.
		mRemoteUser = extractUserName(mRemoteUserWithDomain,true);
		// From here on the no-dial-plan user equals the parsed user, so a later display-name parse
		// would start from it.
		mRemoteUserNoDialPlanApplied = mRemoteUser;
	}

	public String getRemoteDomain() 
	{
		return mRemoteDomain;
	}

	public boolean getOnHold() 
	{
		return mOnHold;
	}

	public void setOnHold(boolean onHold)
	{
		mOnHold = onHold;
	}
    
	public boolean getPreConfHold() {
		return mPreConfHold;
	}

	public void setPreConfHold(boolean onHold)
	{
		mPreConfHold = onHold;
	}

	public boolean getRemoteHold()
	{
		return mRemoteHold;
	}
	public void setRemoteHold(boolean val)
	{
		mRemoteHold = val;
	}
	
	public boolean getVideoRemoteHold()
	{
		return mVideoRemoteHold;
	}
	public void setVideoRemoteHold(boolean val)
	{
		mVideoRemoteHold = val;
	}
	
	public void setForcedHoldByNativeCall(boolean onHold)
	{
		mForcedHoldByNativeCall = onHold;
	}
	
	public boolean getForcedHoldByNativeCall()
	{
		return mForcedHoldByNativeCall;
	}
	
	public void setForcedHoldByVOIPCall(boolean onHold)
	{
		mForcedHoldByVOIPCall = onHold;
	}
	
	public boolean getForcedHoldByVOIPCall()
	{
		return mForcedHoldByVOIPCall;
	}

    /**
     * Marks this call as held because another call started, and remembers that call; pass false
     * and null to clear both.
     */
    public void setToResume(boolean aFlag, CallData aCallThatTriggeredHold)
    {
        mHoldDueToNewCall = aFlag;
       
        mNewCall = aCallThatTriggeredHold;
    }
	
	public boolean isHoldDueToNewCall()
	{
		return mHoldDueToNewCall;
	}
	
	public CallData getNewCallThatTriggeredHold()
	{
		return mNewCall;
	}
	
	public boolean getInConference()
	{
		return mInConference;
	}

	/**
	 * Setting false clears only the live flag; the analytics "was in conference" flag stays true
	 * once set.
	 */
	public void setInConference(boolean inConference)
	{
		mInConference = inConference;
		if (inConference) {
			mAnalyticsData.setWasInConference(inConference);
		}
	}
	
	public boolean getCallCancelled()
	{
		return mCallCancelled;
	}

	public void setCallCancelled(boolean callCancelled)
	{
		mCallCancelled = callCancelled;
	}
	
	public boolean getCallRejected()
	{
		return mCallRejected;
	}

	public void setCallRejected(boolean callRejected)
	{
		mCallRejected = callRejected;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}
	
	public void setStatusCode(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public String getStatusText()
	{
		return mStatusText;
	}
	
	public void setStatusText(String statusText)
	{
		mStatusText = statusText;
	}

	public String getMediaCodec()
	{
		return mMediaCodec;
	}
	
	public void setMediaCodec(String mediaCodec)
	{
		mMediaCodec = mediaCodec;
	}

	public Boolean getIsEncrypted()
	{
		return mIsEncrypted;
	}
	
	/**
	 * The field is a primitive, so passing null throws a NullPointerException on unboxing.
	 */
	public void setIsEncrypted(Boolean value)
	{
		mIsEncrypted = value;
	}

	public ICallStateObserver.ECallStates getCallState()
	{
		return mState;
	}
	
	public void setCallState(ICallStateObserver.ECallStates state)
	{
		mState = state;
	}	

    public ICallStateObserver.ECallStates getPrevCallState()
    {
        return mPrevState;
    }
    
	public void setPrevCallState(ICallStateObserver.ECallStates state)
	{
		mPrevState = state;
	}
	
	public void setDuplicate(boolean flag)
	{
		mDuplicate = flag;
	}
	
	public boolean getDuplicate()
	{
		return mDuplicate;
	}
	
	public long getCallTimer()
	{
		return mCallTimer;
	}
	
	public long getCallStartTimestamp()
	{
		return mCallStartTimestamp;
	}
	
	/**
	 * Besides storing the answer time, restarts mCallTimer so getCallTimer measures from the
	 * answer rather than from creation.
	 */
	public void setCallAnswerTimestamp(long ts)
	{
		mCallAnswerTimestamp = ts;
		mCallTimer = SystemClock.uptimeMillis();
	}

	public long getCallAnswerTimestamp()
	{
		return mCallAnswerTimestamp;
	}

	public void setCallDisconnectTimestamp(long ts)
	{
		mCallDisconnectTimestamp = ts;
	}

	public long getCallDisconnectTimestamp()
	{
		return mCallDisconnectTimestamp;
	}

	
	public void setDirection(int dir)
	{
		mDirection = dir;
	}
	
	public int getDirection()
	{
		return mDirection;
	}	
	
	public void setContactMethod(String contactMethod)
	{
		mContactMethod = contactMethod;
	}
	
	public String getContactMethod()
	{
		return mContactMethod;
	}	

	//UI util
	private String extractDisplayName(String uri)
	{
		// Without an '@' the result is the localized "phone number unavailable" text. Otherwise it
		// is the text in front of "sip:", cut at '<', trimmed and unquoted. For example "\"Front
		// Desk\" <sip:100@host>" becomes "\"Front Desk\" <", then "\"Front Desk\"", then "Front
		// Desk".
		String lsReturnValue = new String();
		String temp = uri.trim();
		
		
		if( temp.indexOf("@") < 0 )
		{
			lsReturnValue = Utils.getResourceString("tPhoneNumberUnavailable");
		}
		else
		{
			// The '@' test above is still made on the URI, but when a no-dial-plan user is known
			// the name is parsed from that value instead. A value such as "100" has no "sip:", so
			// it is returned trimmed.
			if (!TextUtils.isEmpty(mRemoteUserNoDialPlanApplied))
			{
				temp = mRemoteUserNoDialPlanApplied;
			}
			
			// get the stuff in front of sip:
			int pos = temp.indexOf("sip:");
			// With no "sip:" the whole trimmed string is kept, so "100@host" is returned as the
			// display name.
			if( pos >= 0 ) {
				temp = temp.substring(0, pos);
				// drop everything from the "<" sign on
				int ltPos = temp.indexOf("<");
				if( ltPos >= 0 )
					temp = temp.substring(0, ltPos);
			}
			

			lsReturnValue = temp.trim();
			// Drops the first and last characters whenever the text starts with '"', assuming the
			// closing quote is last.
			if( lsReturnValue.length() > 0 && lsReturnValue.charAt(0) == '"' )
				lsReturnValue = lsReturnValue.substring(1, lsReturnValue.length() -1);
			
			Log.d("CallData", "extractDisplayName displayName " + lsReturnValue);
		}

		return lsReturnValue;
	}
	
	
	//UI util
	private String extractUserName(String uri,boolean nameWithDoman)
	{
		// With nameWithDoman true the input is used as given; otherwise it is cleaned first with
		// cleanUsernameAndDomain.
		String returnValue = new String();
		String userName;
		if (nameWithDoman)
		{
			userName = uri;
		}
		else
		{
			userName = cleanUsernameAndDomain(uri);
		}
		
		// lose the first <
		int lessThenSign = userName.indexOf("<");
		// Only a '<' after position 0 is cut here; a leading "<sip:" is removed by the
		// replaceFirst below, e.g. "<sip:100@host>" gives "<sip:100" and then "100".
		if (lessThenSign > 0)
		{
			userName = userName.substring(lessThenSign +1);
		}
		// get the stuff in front of @
		int atPos = userName.indexOf("@");
		if( atPos > 0 )
		{
			userName = userName.substring(0, atPos);
		}
		else
		{
			// Without an '@' past position 0 the user name comes from the display name, so that
			// field must already be set.
			if( mRemoteSipDisplayName != null && mRemoteSipDisplayName.length() > 0 )
			{
				userName = mRemoteSipDisplayName;
			}
			else
			{
				userName = Utils.getResourceString("tPhoneNumberUnavailable");
			}
		}
		
		// lose the sip:
		userName = userName.replaceFirst("<sip:", "");
		userName = userName.replaceFirst("sip:", "");
		// Drops URI parameters, e.g. "100;user=phone" becomes "100".
		int i = userName.indexOf(';');
		if( i != -1 ) {
			userName = userName.substring(0, i);
		}
		returnValue = userName;

		Log.d("CallData", "extractUserName userName " + userName);
		
		return returnValue;
	}
	
	//UI util	
	private String extractDomain(String nameWithDoman)
	{
		String returnValue = null;

        // Returns null when there is no '@' or it is the first character; otherwise returns
        // everything after the first '@'.
        int atPos = nameWithDoman.indexOf("@");
        if (atPos>0)
        {
        	returnValue = nameWithDoman.substring(atPos+1);
        }
        
		return returnValue;
	}
	
	//UI util, best used privately.
	public String cleanUsernameAndDomain(String uri)
	{
		// For "\"Front Desk\" <sip:100@host;transport=tcp>", cutting at '>' and skipping past
		// "sip:" gives "100@host;transport=tcp", and the ';' handling below turns it into
		// "100@host". Input without "sip:" skips the cutting but is still unescaped and stripped
		// of parameters.
		int pos;
		String cleanUsernameWithDomain = uri;
		pos = uri.indexOf("sip:");

		if( pos >= 0 ) {
			// 4 is the length of "sip:".
			int start = pos + 4;//this to be without the "sip:"
			int i = uri.indexOf('>');
			// cut out everything to the right of '>'
			if( i != -1 ) {
				uri = uri.substring(0, i);
			}
			uri = uri.substring(start);
			cleanUsernameWithDomain = uri;
		} 
		
		// Unescaping runs before the ';' and '@' search, so an escaped ';' or '@' is treated like
		// a literal one.
		cleanUsernameWithDomain = replaceEscapedCharSequence(cleanUsernameWithDomain);
		
		// Only strings holding both ';' and '@' are changed; "100;user=phone" with no '@' is
		// returned as is.
		if(cleanUsernameWithDomain.contains(";")){
			int i = cleanUsernameWithDomain.indexOf(";");
			if(cleanUsernameWithDomain.contains("@")){
				int j = cleanUsernameWithDomain.indexOf("@");
				String tmpString = "";
				// A ';' before '@' means user parameters: "100;user=phone@host" becomes
				// "100@host".
				if (i<j){
					tmpString = cleanUsernameWithDomain.substring(0, i) + cleanUsernameWithDomain.substring(j);
					cleanUsernameWithDomain = tmpString;
				}else{
					// A ';' after '@' means URI parameters, and the two substrings join into
					// everything before the ';': "100@host;transport=tcp" becomes "100@host".
					tmpString = cleanUsernameWithDomain.substring(0, j) + cleanUsernameWithDomain.substring(j,i);
					cleanUsernameWithDomain = tmpString;
				}
				
			}
		}
		return cleanUsernameWithDomain;
	}

	//return string having all the escaped character sequences replaced by their unescape values. 
	private String replaceEscapedCharSequence(String origString)
	{
		// Repeatedly decodes the first '%' sequence and replaces every copy of it, e.g.
		// "a%20b%20c" becomes "a b c" in one pass. It stops when no '%' is left or a step throws.
		String unEscapedString = origString;
		boolean more = true;
		
		while(more)
		{
			int index = origString.indexOf('%');
			if(index != -1)
			{
				try
				{
					// A '%' with fewer than two characters after it makes substring throw, which
					// ends the loop with the text decoded so far.
					String hex = origString.substring(index, index+3);
					String unescaped = decodeEscapedText(hex);
					// replaceAll treats the decoded text as a regex replacement, so any exception
					// it raises is caught below and stops the loop.
					origString = origString.replaceAll(hex, unescaped);
				}
				catch (Exception e)
				{
					Log.d("CallData", "Parsing error: unexpected origString - " + e);
					// well skip parsing to be safe;
					more = false;
				}
			}
			else
			{
				more = false;
			}
		}
		
		unEscapedString = origString;
		
		return unEscapedString;
	}
	
	/**
	 * A sequence that is not valid hex, such as "%zz", yields "", so the caller deletes it and
	 * keeps scanning.
	 */
	private String decodeEscapedText(String escapedText)
	{
		//the first character is assumed to be % and is skipped here
		String unEscapedText = "";
		String s = escapedText.substring(1,escapedText.length());
		try
		{
			// The hex value is masked to one byte and decoded with the platform default charset,
			// giving one character for ASCII values such as "%20".
			byte[] rawByte = new byte[] {(byte)(Integer.parseInt(s, 16) & 0xff)};
			unEscapedText = new String(rawByte);

		}
		catch (Exception e)
		{
			Log.e("CallData","Error trying to parse escaped value in the SIP username");
		}
		return unEscapedText;
	}

	public boolean isMediaStateChange() {
		return mediaStateChange;
	}

	private boolean mediaStateChange;

	public void setCallStartedEventSent(boolean callStartedEventSent) {
		this.callStartedEventSent = callStartedEventSent;
	}

	public boolean isCallStartedEventSent() {
		return callStartedEventSent;
	}

	private boolean callStartedEventSent;
	
	public void setAccountNickname(String nickname)
	{
		mAccountNickname = nickname;
	}
	
	public String getAccountNickname()
	{
		return mAccountNickname;
	}

	private Presence mPreCallPresence;
	
	public void setPreCallPresence(Presence val)
	{
		mPreCallPresence = val;
	}
	
	public Presence getPreCallPresence()
	{
		return mPreCallPresence;
	}

	private String mCallInfo;

	public String getCallInfo() {
		return mCallInfo;
	}

	public void setCallInfo(String mCallInfo) {
		this.mCallInfo = mCallInfo;
	}

	public void setCallRedirected(boolean callRedirected)
	{
	    mCallRedirected = callRedirected;
	}

	public boolean getCallRedirected()
	{
	    return mCallRedirected;
	}

	public void setCallDispositionVM(boolean sentToVM)
	{
	    mCallDispositionVM = sentToVM;
	}

	public boolean isCallDispositionVM()
	{
	    return mCallDispositionVM;
	}

	public void setHangupRequested(boolean requested)
	{
		mHangupRequested = requested;
	}

	public boolean isHangupRequested()
	{
		return mHangupRequested;
	}

    public boolean isSuppressLog()
    {
        return suppressLog;
    }

    public void setSuppressLog(boolean suppressLog)
    {
        this.suppressLog = suppressLog;
    }

    public boolean isSuppressMissedCall()
    {
        return suppressMissedCall;
    }

    /**
     * Tracks whether the disconnect event was already handled for this call, so the handling code
     * can skip a repeat.
     */
    public boolean disconnectedProcessed()
    {
        return mDisconnectEventProcessed;
    }
    
    public void setDisconnectedProcessed(boolean everDone)
    {
        mDisconnectEventProcessed = everDone;
    }
    
    public VideoData getVideoData() {
    	return mVideoData;
    }

	public String getForwardTo() {
		return mForwardTo;
	}

	public void setForwardTo(String forwardTo) {
		this.mForwardTo = forwardTo;
	}
    
	public void setTransferStatus(int aStatusCode) {
		Log.d("CallData", "-> setTransferStatus(): aStatusCode="+aStatusCode);
		mTransferStatusCode = aStatusCode;
	}
	
	
	public int getTransferStatus() {
		return mTransferStatusCode;
	}
	
	/**
	 * Allowed when no transfer status has been reported (0) or the last one was a SIP failure of
	 * 400 or above. For example 202 blocks a new transfer, while 486 allows one.
	 */
	public boolean isTransferPossible() {
		return (mTransferStatusCode == 0) || (mTransferStatusCode >= 400);
	}

	public void setEnterpriseCall(boolean mEnterpriseCall) {
		this.mEnterpriseCall = mEnterpriseCall;
	}
	
	public boolean isEnterpriseCall() {
		return this.mEnterpriseCall;
	}
	
   public String getmTransferUri() {
		return mTransferUri;
	}

	public void setmTransferUri(String mTransferUri) {
		this.mTransferUri = mTransferUri;
	}

	public int getCallIdToBeAnswered() {
		return mCallIdToBeAnswered;
	}

	public void setCallIdToBeAnswered(int mCallIdWaiting) {
		this.mCallIdToBeAnswered = mCallIdWaiting;
	}

    public boolean isCallBeingReplaced()
    {
        return mCallBeingReplaced;
    }

    public void setCallBeingReplaced(boolean callBeingReplaced)
    {
        mCallBeingReplaced = callBeingReplaced;
    }

    public void setCallRecorded(boolean isCallRecorded) {
        mIsCallRecorded = isCallRecorded;
    }

    public boolean isCallRecorded() {
        return mIsCallRecorded;
    }

	public boolean isPoorNetwork() {
		return mIsPoorNetwork;
	}

	public void setPoorNetwork(boolean isPoorNetwork) {
		mIsPoorNetwork = isPoorNetwork;
	}

	public AnalyticsData getAnalyticsData() {
		return mAnalyticsData;
	}

	/**
	 * Selects plain RTP (AVP) for the call's media; isSRTPInSAVPMode then returns false.
	 */
	public void resetSRTPModeToAVP()
	{
		mSrtpFallbackState = ECallSrtpFallbackState.ECallSrtpFallbackStateAVP;
	}

	public void resetSRTPModeToSAVP() {
		mSrtpFallbackState = ECallSrtpFallbackState.ECallSrtpFallbackStateSAVP;
	}

	public boolean isSRTPInSAVPMode() {
		return mSrtpFallbackState == ECallSrtpFallbackState.ECallSrtpFallbackStateSAVP;
	}

	/**
	 * True only when the last status is SIP 488 (Not Acceptable Here) and the call is in SAVP
	 * mode. Both conditions are needed, e.g. a 488 in AVP mode returns false.
	 */
	public boolean isCallNotAcceptedAndSAVPMode()
	{
		Log.w("CallData", "isCallFailedAndFallbackEnabled: state = " + mSrtpFallbackState + " status = " + getStatusCode());
		return getStatusCode() == 488 && mSrtpFallbackState == ECallSrtpFallbackState.ECallSrtpFallbackStateSAVP;
	}
}
