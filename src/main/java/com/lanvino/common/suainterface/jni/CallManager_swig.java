/*
 * Static facade over the native call engine. Each public method passes its arguments unchanged to
 * the same-named native method in CallManager_swigJNI and returns that method's result unchanged,
 * with no checks, conversion or Java-side state. Any state these calls touch lives in the native
 * library and is shared by every caller in the process, such as the selected audio device, mute,
 * recording or call statistics. Integer and boolean results carry whatever meaning the native code
 * gives them, and nothing here turns a false or an error code into an exception.
 */
package com.lanvino.common.suainterface.jni;

public class CallManager_swig {
  /**
   * The three device methods take no arguments and return nothing, so the caller gets no report
   * here of whether the native switch took effect.
   */
  public static void setNoDevice() {
    CallManager_swigJNI.setNoDevice();
  }

  public static void setDevice() {
    CallManager_swigJNI.setDevice();
  }

  public static void setNullDevice() {
    CallManager_swigJNI.setNullDevice();
  }

  /**
   * Call-control methods name a call by the int call_id the native layer uses. An unknown or stale
   * id is passed through as is, and the outcome shows only in the returned value.
   */
  public static boolean sendRinging(int call_id) {
    return CallManager_swigJNI.sendRinging(call_id);
  }

  public static boolean answer(int call_id, boolean videoOn, boolean offerVideo) {
    return CallManager_swigJNI.answer(call_id, videoOn, offerVideo);
  }

  public static boolean hold(int call_id, int use_old_style) {
    return CallManager_swigJNI.hold(call_id, use_old_style);
  }

  public static boolean resume(int call_id) {
    return CallManager_swigJNI.resume(call_id);
  }

  /**
   * makeCall and makeCallAsAVP share one signature and differ only in which native entry point
   * they reach. The int returned is whatever that entry point yields.
   */
  public static int makeCall(String SIP_CALLEE, String jNickname, boolean enableVideo) {
    return CallManager_swigJNI.makeCall(SIP_CALLEE, jNickname, enableVideo);
  }

  public static int makeCallAsAVP(String SIP_CALLEE, String jNickname, boolean enableVideo) {
    return CallManager_swigJNI.makeCallAsAVP(SIP_CALLEE, jNickname, enableVideo);
  }

  public static int CallManager_hangup(int call_id) {
    return CallManager_swigJNI.CallManager_hangup(call_id);
  }

  public static boolean hangupBusy(int call_id) {
    return CallManager_swigJNI.hangupBusy(call_id);
  }

  public static boolean callDisposition(int call_id, int mode, String contact) {
    return CallManager_swigJNI.callDisposition(call_id, mode, contact);
  }

  public static boolean hangupAll() {
    return CallManager_swigJNI.hangupAll();
  }

  public static boolean transfer(int call_id, String out_uri) {
    return CallManager_swigJNI.transfer(call_id, out_uri);
  }

  public static boolean transferReplaces(int call_id1, int call_id2) {
    return CallManager_swigJNI.transferReplaces(call_id1, call_id2);
  }

  /**
   * connectConference and disconnectFromConference work on two call ids, while confConnect and
   * confDisconnect further down work on two slot numbers, so the two pairs are not
   * interchangeable.
   */
  public static int connectConference(int call_id1, int call_id2) {
    return CallManager_swigJNI.connectConference(call_id1, call_id2);
  }

  public static int disconnectFromConference(int call_id1, int call_id2) {
    return CallManager_swigJNI.disconnectFromConference(call_id1, call_id2);
  }

  public static boolean sendDtmf2833(int call_id, String out_digits) {
    return CallManager_swigJNI.sendDtmf2833(call_id, out_digits);
  }

  public static boolean sendDtmfInfo(int call_id, String out_digits) {
    return CallManager_swigJNI.sendDtmfInfo(call_id, out_digits);
  }

  public static boolean send_DtmfInband(int call_id, String out_digits) {
    return CallManager_swigJNI.send_DtmfInband(call_id, out_digits);
  }

  /**
   * Mute and volume take no call id, so they change native audio settings rather than settings for
   * one chosen call.
   */
  public static void setMicMute(boolean on) {
    CallManager_swigJNI.setMicMute(on);
  }

  public static void toggleMicMute() {
    CallManager_swigJNI.toggleMicMute();
  }

  public static boolean isMicMute() {
    return CallManager_swigJNI.isMicMute();
  }

  public static void changeVolume(float ratio) {
    CallManager_swigJNI.changeVolume(ratio);
  }

  /**
   * The recording methods carry no call id or handle. The file name set here and the active and
   * paused flags read back are held natively and shared by all callers.
   */
  public static void setRecordingFileName(String path_ptr) {
    CallManager_swigJNI.setRecordingFileName(path_ptr);
  }

  public static void startRecording() {
    CallManager_swigJNI.startRecording();
  }

  public static void stopRecording() {
    CallManager_swigJNI.stopRecording();
  }

  public static void pauseRecording() {
    CallManager_swigJNI.pauseRecording();
  }

  public static void resumeRecording() {
    CallManager_swigJNI.resumeRecording();
  }

  public static boolean isRecordingActive() {
    return CallManager_swigJNI.isRecordingActive();
  }

  public static boolean isRecordingPaused() {
    return CallManager_swigJNI.isRecordingPaused();
  }

  public static int getMicrophoneLevelDb() {
    return CallManager_swigJNI.getMicrophoneLevelDb();
  }

  public static int getSpeakerLevelDb() {
    return CallManager_swigJNI.getSpeakerLevelDb();
  }

  public static int getMicrophoneMaxLevelDb() {
    return CallManager_swigJNI.getMicrophoneMaxLevelDb();
  }

  public static int getSpeakerMaxLevelDb() {
    return CallManager_swigJNI.getSpeakerMaxLevelDb();
  }

  public static boolean initCallStat(int call_id) {
    return CallManager_swigJNI.initCallStat(call_id);
  }

  public static boolean getRxProcessed() {
    return CallManager_swigJNI.getRxProcessed();
  }

  public static boolean initVideoStat(int call_id) {
    return CallManager_swigJNI.initVideoStat(call_id);
  }

  /**
   * getCallStatParams, getRxProcessed and getVideoRxProcessed take no call id, so the native side
   * settles which call they describe, apart from the call_id given to initCallStat or
   * initVideoStat. The length and layout of the returned int array are also defined natively.
   */
  public static int[] getCallStatParams(boolean video) {
    return CallManager_swigJNI.getCallStatParams(video);
  }

  public static boolean getVideoRxProcessed() {
    return CallManager_swigJNI.getVideoRxProcessed();
  }

  public static boolean setCodecMode(int call_id, int mode) {
    return CallManager_swigJNI.setCodecMode(call_id, mode);
  }

  public static void confConnect(int slot1, int slot2) {
    CallManager_swigJNI.confConnect(slot1, slot2);
  }

  public static void confDisconnect(int slot1, int slot2) {
    CallManager_swigJNI.confDisconnect(slot1, slot2);
  }

  /**
   * Slot-based level control: setTxLevel reports success as a boolean, and getCurrentTxLevel
   * returns the native int for the slot.
   */
  public static boolean setTxLevel(int slot, int level) {
    return CallManager_swigJNI.setTxLevel(slot, level);
  }

  public static int getCurrentTxLevel(int slot) {
    return CallManager_swigJNI.getCurrentTxLevel(slot);
  }

  public static String getCallStats(int call_id) {
    return CallManager_swigJNI.getCallStats(call_id);
  }

  public static String getVqmonFinalReprot(int call_id) {
    return CallManager_swigJNI.getVqmonFinalReprot(call_id);
  }

  public static void callFailedStart() {
    CallManager_swigJNI.callFailedStart();
  }

  public static void callFailedStop() {
    CallManager_swigJNI.callFailedStop();
  }

  /**
   * All five recovery parameters cross as primitives. Transport, keep-alive and address are plain
   * ints whose encoding the native side defines.
   */
  public static boolean recoverCall(int callId, int transportType, int keepAlive, int globalIp, boolean vpnActive) {
    return CallManager_swigJNI.recoverCall(callId, transportType, keepAlive, globalIp, vpnActive);
  }

  public static boolean rejectCall(int call_id, int code, String reason) {
    return CallManager_swigJNI.rejectCall(call_id, code, reason);
  }

  public static boolean isAudioMediaActiveForCall(int call_id) {
    return CallManager_swigJNI.isAudioMediaActiveForCall(call_id);
  }

  /**
   * The on-hold player is set up from a file name, then started, stopped and terminated per
   * call_id.
   */
  public static boolean initOnHoldPlayer(String char_filename, boolean no_loop) {
    return CallManager_swigJNI.initOnHoldPlayer(char_filename, no_loop);
  }

  public static boolean startOnHoldPlayer(int call_id) {
    return CallManager_swigJNI.startOnHoldPlayer(call_id);
  }

  public static boolean stopOnHoldPlayer(int call_id) {
    return CallManager_swigJNI.stopOnHoldPlayer(call_id);
  }

  public static boolean terminateOnHoldPlayer(int call_id) {
    return CallManager_swigJNI.terminateOnHoldPlayer(call_id);
  }

  public static void initOnHoldTones() {
    CallManager_swigJNI.initOnHoldTones();
  }

  /**
   * Tones take their two frequencies and their on and off durations as ints for one call.
   * stopOnHoldTones and terminateOnHoldTones take no call id, so they cannot single out a call
   * from the Java side.
   */
  public static boolean startCallOnHoldTones(int call_id, int toneFreq1, int toneFreq2, int toneOn, int toneOff) {
    return CallManager_swigJNI.startCallOnHoldTones(call_id, toneFreq1, toneFreq2, toneOn, toneOff);
  }

  public static boolean stopOnHoldTones() {
    return CallManager_swigJNI.stopOnHoldTones();
  }

  public static void terminateOnHoldTones() {
    CallManager_swigJNI.terminateOnHoldTones();
  }

}
