/*
 * Declares the native entry points behind CallManager_swig. Every member is a final static native
 * method with no Java body, so the JVM binds each one to a function in a loaded native library on
 * its first call. If no loaded library exports a matching function, that call throws
 * UnsatisfiedLinkError. Binding follows JNI naming rules built from the package, class and method
 * names, so renaming or moving any of them breaks the link at run time, not at compile time.
 */
package com.lanvino.common.suainterface.jni;

public class CallManager_swigJNI {
  /**
   * Under JNI naming, the underscore in the class name is written as _1 in every exported symbol,
   * so the native functions must use that escaped form.
   */
  public final static native void setNoDevice();
  public final static native void setDevice();
  public final static native void setNullDevice();
  public final static native boolean sendRinging(int call_id);
  public final static native boolean answer(int call_id, boolean videoOn, boolean offerVideo);
  public final static native boolean hold(int call_id, int use_old_style);
  public final static native boolean resume(int call_id);
  public final static native int makeCall(String SIP_CALLEE, String jNickname, boolean enableVideo);
  public final static native int makeCallAsAVP(String SIP_CALLEE, String jNickname, boolean enableVideo);
  /**
   * The underscores in CallManager_hangup and send_DtmfInband are likewise escaped as _1 in their
   * symbol names.
   */
  public final static native int CallManager_hangup(int call_id);
  public final static native boolean hangupBusy(int call_id);
  public final static native boolean callDisposition(int call_id, int mode, String contact);
  public final static native boolean hangupAll();
  public final static native boolean transfer(int call_id, String out_uri);
  public final static native boolean transferReplaces(int call_id1, int call_id2);
  public final static native int connectConference(int call_id1, int call_id2);
  public final static native int disconnectFromConference(int call_id1, int call_id2);
  public final static native boolean sendDtmf2833(int call_id, String out_digits);
  public final static native boolean sendDtmfInfo(int call_id, String out_digits);
  public final static native boolean send_DtmfInband(int call_id, String out_digits);
  public final static native void setMicMute(boolean on);
  public final static native void toggleMicMute();
  public final static native boolean isMicMute();
  public final static native void changeVolume(float ratio);
  public final static native void setRecordingFileName(String path_ptr);
  public final static native void startRecording();
  public final static native void stopRecording();
  public final static native void pauseRecording();
  public final static native void resumeRecording();
  public final static native boolean isRecordingActive();
  public final static native boolean isRecordingPaused();
  public final static native int getMicrophoneLevelDb();
  public final static native int getSpeakerLevelDb();
  public final static native int getMicrophoneMaxLevelDb();
  public final static native int getSpeakerMaxLevelDb();
  public final static native boolean initCallStat(int call_id);
  public final static native boolean getRxProcessed();
  public final static native boolean initVideoStat(int call_id);
  /**
   * Returns a Java int array built by the native code. Its length and the meaning of each element
   * are set there, not here.
   */
  public final static native int[] getCallStatParams(boolean video);
  public final static native boolean getVideoRxProcessed();
  public final static native boolean setCodecMode(int call_id, int mode);
  public final static native void confConnect(int slot1, int slot2);
  public final static native void confDisconnect(int slot1, int slot2);
  public final static native boolean setTxLevel(int slot, int level);
  public final static native int getCurrentTxLevel(int slot);
  /**
   * String results are created natively and handed back as Java strings. Java string arguments in
   * the other declarations reach native code as jstring references that it must convert itself.
   */
  public final static native String getCallStats(int call_id);
  public final static native String getVqmonFinalReprot(int call_id);
  public final static native void callFailedStart();
  public final static native void callFailedStop();
  public final static native boolean recoverCall(int callId, int transportType, int keepAlive, int globalIp, boolean vpnActive);
  public final static native boolean rejectCall(int call_id, int code, String reason);
  public final static native boolean isAudioMediaActiveForCall(int call_id);
  public final static native boolean initOnHoldPlayer(String char_filename, boolean no_loop);
  public final static native boolean startOnHoldPlayer(int call_id);
  public final static native boolean stopOnHoldPlayer(int call_id);
  public final static native boolean terminateOnHoldPlayer(int call_id);
  public final static native void initOnHoldTones();
  public final static native boolean startCallOnHoldTones(int call_id, int toneFreq1, int toneFreq2, int toneOn, int toneOff);
  public final static native boolean stopOnHoldTones();
  public final static native void terminateOnHoldTones();
}
