/*
 * Exposes video-call controls as static methods, each passing its arguments unchanged to the
 * same-named native method in VideoManager_swigJNI and returning that method's result as is. No
 * state is kept on the Java side. Any order of calls or range of values the video engine needs is
 * therefore checked, if at all, only in native code. Methods that take a call id pick the call by
 * that int alone.
 */
package com.lanvino.common.suainterface.jni;

public class VideoManager_swig {

  public static void setClassReference(Object appclass) {
    VideoManager_swigJNI.setClassReference(appclass);
  }

  public static void SetGl20Supported(int aSupport) {
    VideoManager_swigJNI.SetGl20Supported(aSupport);
  }

  public static boolean swapVideoCamera(int call_id) {
    return VideoManager_swigJNI.swapVideoCamera(call_id);
  }

  public static boolean isSwapVideoCameraSupported() {
    return VideoManager_swigJNI.isSwapVideoCameraSupported();
  }

  public static void setVideoEnable(boolean enable) {
    VideoManager_swigJNI.setVideoEnable(enable);
  }

  public static void setSlowDevice(boolean isSlow) {
    VideoManager_swigJNI.setSlowDevice(isSlow);
  }

  /**
   * The six ints reach VideoManager_swigJNI.setVideoOptions by position only, as jarg1 to jarg6.
   * Reordering these parameters without matching the native side would silently swap values such
   * as width and height.
   */
  public static void setVideoOptions(int res_width, int res_height, int fps_normal, int fps_limit, int turn_port, int is_high_definition) {
    VideoManager_swigJNI.setVideoOptions(res_width, res_height, fps_normal, fps_limit, turn_port, is_high_definition);
  }

  public static int getEncodeQualityLevel() {
    return VideoManager_swigJNI.getEncodeQualityLevel();
  }

  public static void set_UserQualityLevel(int level) {
    VideoManager_swigJNI.set_UserQualityLevel(level);
  }

  public static void set_NetworkType(int networkType) {
    VideoManager_swigJNI.set_NetworkType(networkType);
  }

  public static void setLandscape(boolean sendLandscape) {
    VideoManager_swigJNI.setLandscape(sendLandscape);
  }

  public static boolean VideoManager_setGlobalReference(Object appclass) {
    return VideoManager_swigJNI.VideoManager_setGlobalReference(appclass);
  }

  public static boolean activateVideoStream(int callid) {
    return VideoManager_swigJNI.activateVideoStream(callid);
  }

  public static boolean deactivateVideoStream(int callid) {
    return VideoManager_swigJNI.deactivateVideoStream(callid);
  }

  public static boolean pauseVideoStream(int callid) {
    return VideoManager_swigJNI.pauseVideoStream(callid);
  }

  public static boolean resumeVideoStream(int callid) {
    return VideoManager_swigJNI.resumeVideoStream(callid);
  }

  public static boolean isVideoStreamTxStarted(int callid) {
    return VideoManager_swigJNI.isVideoStreamTxStarted(callid);
  }

  /**
   * Both ints pass through unchanged. The second is named as a multiple of 90 degrees, but no
   * range check happens here, so any value reaches native code as given.
   */
  public static boolean setVideoLocalOrientation(int callId, int sendRotation90degMultiple) {
    return VideoManager_swigJNI.setVideoLocalOrientation(callId, sendRotation90degMultiple);
  }

  public static void hangupVideoCall(int callId) {
    VideoManager_swigJNI.hangupVideoCall(callId);
  }

  /**
   * Capture width, height and frame rate are forwarded by position with no validation, so zero or
   * negative values are not rejected on the Java side.
   */
  public static void setVideoCaptureParams(int CaptureWidth, int CaptureHeight, int CaptureFramesPerSecond) {
    VideoManager_swigJNI.setVideoCaptureParams(CaptureWidth, CaptureHeight, CaptureFramesPerSecond);
  }

  public static void setNexus6() {
    VideoManager_swigJNI.setNexus6();
  }

}
