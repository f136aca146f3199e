/*
 * Declares the native entry points behind VideoManager_swig as static native methods. Nothing in
 * this class loads a library, so the library must be loaded before the first call, or that call
 * throws UnsatisfiedLinkError.
 */
package com.lanvino.common.suainterface.jni;

public class VideoManager_swigJNI {
	public final static native void setClassReference(Object jarg1);

	public final static native void SetGl20Supported(int jarg2);

	public final static native boolean swapVideoCamera(int jarg1);

	public final static native boolean isSwapVideoCameraSupported();

	public final static native void setVideoEnable(boolean jarg1);

	public final static native void setSlowDevice(boolean jarg1);

	/**
	 * The argument order is the contract with native code: width, height, normal fps, limit fps,
	 * turn port, then the high-definition flag, all plain ints.
	 */
	public final static native void setVideoOptions(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6);

	public final static native int getEncodeQualityLevel();

	public final static native void set_UserQualityLevel(int jarg1);

	public final static native void set_NetworkType(int jarg1);

	public final static native void setLandscape(boolean jarg1);

	/**
	 * The boolean comes straight from native code, and VideoManager_swig passes it back without
	 * interpreting it.
	 */
	public final static native boolean VideoManager_setGlobalReference(Object jarg1);

	public final static native boolean activateVideoStream(int jarg1);

	public final static native boolean deactivateVideoStream(int jarg1);

	public final static native boolean pauseVideoStream(int jarg1);

	public final static native boolean resumeVideoStream(int jarg1);

	public final static native boolean isVideoStreamTxStarted(int jarg1);

	public final static native boolean setVideoLocalOrientation(int jarg1, int jarg2);

	public final static native void hangupVideoCall(int jarg1);

	public final static native void setVideoCaptureParams(int jarg1, int jarg2, int jarg3);

	public final static native void setNexus6();
}
