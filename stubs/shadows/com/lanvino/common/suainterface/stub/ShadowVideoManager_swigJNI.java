/*
 * Only width, height and fps from setVideoOptions are kept; orient, front and swap are ignored.
 * swapVideoCamera only reports whether capture is running, and swap support is fixed to true.
 */
package com.lanvino.common.suainterface.stub;

import com.lanvino.common.suainterface.stub.SipEngine.Call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for the native video side behind VideoManager_swigJNI (the library, camera and
 * renderer can't be had); the state lives in SipEngine. Starting video on a call reports the video
 * and capture as started with the size set through setVideoOptions; stopping, pausing and resuming
 * report back through VideoManager's callbacks. No frames are captured or drawn. Members not
 * written here keep Robolectric's default (0, false, null).
 */
@Implements(className = "com.lanvino.common.suainterface.jni.VideoManager_swigJNI", isInAndroidSdk = false)
public class ShadowVideoManager_swigJNI
{
	@Implementation
	protected static boolean VideoManager_setGlobalReference(Object ref)
	{
		synchronized (SipEngine.class)
		{
			SipEngine.videoManager = ref;
		}
		return true;
	}

	@Implementation
	protected static void setVideoEnable(boolean enable)
	{
		synchronized (SipEngine.class)
		{
			SipEngine.videoEnabled = enable;
		}
	}

	@Implementation
	protected static void setVideoOptions(int width, int height, int fps, int orient, int front, int swap)
	{
		synchronized (SipEngine.class)
		{
			SipEngine.videoWidth = width;
			SipEngine.videoHeight = height;
			SipEngine.videoFps = fps;
		}
	}

	@Implementation
	protected static void set_UserQualityLevel(int level)
	{
		synchronized (SipEngine.class)
		{
			SipEngine.qualityLevel = level;
		}
	}

	@Implementation
	protected static int getEncodeQualityLevel()
	{
		synchronized (SipEngine.class)
		{
			return SipEngine.qualityLevel;
		}
	}

	@Implementation
	protected static boolean activateVideoStream(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.confirmedCall(callId);
			if (call == null || !SipEngine.videoEnabled || call.videoTx)
				return false;
			call.video = call.videoTx = true;
			SipEngine.callBack(SipEngine.videoManager, "OnVideoStart", callId, SipEngine.qualityLevel, SipEngine.videoWidth,
						SipEngine.videoHeight, SipEngine.videoFps);
			SipEngine.callBack(SipEngine.videoManager, "OnCaptureStart", SipEngine.qualityLevel, callId);
			return true;
		}
	}

	/**
	 * With exit false this pauses: capture stops but the call keeps video, so resumeVideoStream
	 * can start capture again.
	 */
	private static boolean stop(int callId, boolean exit)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.calls.get(callId);
			if (call == null || !call.video)
				return false;
			if (call.videoTx)
				SipEngine.callBack(SipEngine.videoManager, "OnCaptureStop", callId);
			call.videoTx = false;
			if (exit)
			{
				call.video = false;
				SipEngine.callBack(SipEngine.videoManager, "OnVideoExit", callId, false);
			}
			return true;
		}
	}

	@Implementation
	protected static boolean deactivateVideoStream(int callId)
	{
		return stop(callId, true);
	}

	@Implementation
	protected static void hangupVideoCall(int callId)
	{
		stop(callId, true);
	}

	@Implementation
	protected static boolean pauseVideoStream(int callId)
	{
		return stop(callId, false);
	}

	@Implementation
	protected static boolean resumeVideoStream(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.calls.get(callId);
			if (call == null || !call.video || call.videoTx)
				return false;
			call.videoTx = true;
			SipEngine.callBack(SipEngine.videoManager, "OnCaptureStart", SipEngine.qualityLevel, callId);
			return true;
		}
	}

	@Implementation
	protected static boolean isVideoStreamTxStarted(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = SipEngine.calls.get(callId);
			return call != null && call.videoTx;
		}
	}

	@Implementation
	protected static boolean swapVideoCamera(int callId)
	{
		return isVideoStreamTxStarted(callId);
	}

	@Implementation
	protected static boolean isSwapVideoCameraSupported()
	{
		return true;
	}
}
