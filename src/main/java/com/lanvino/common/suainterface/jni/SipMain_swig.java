/*
 * Exposes static entry points that each forward their arguments, unchanged and in the same order,
 * to the static native method of the same name in SipMain_swigJNI. Each returns whatever that
 * method returns, or nothing for void methods. The class holds no fields, so every call goes
 * straight to native code with no Java-side state, checking or conversion. The calls cover stack
 * setup and teardown, accounts, media and codec settings, network options, messaging and presence,
 * plus several that hand a Java object to native code. Neither this class nor SipMain_swigJNI
 * loads a native library, so one binding these methods must be loaded before the first call, or
 * the JVM throws UnsatisfiedLinkError.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Has only static methods and an implicit public constructor, so an instance carries nothing and
 * callers use the class name.
 */
public class SipMain_swig {

/**
 * Passes ref to native code and returns the native boolean result as is; this class keeps no
 * reference of its own to ref. The other _setGlobalReference methods below follow the same pattern
 * for their own native counterparts.
 */
public static boolean MwiManager_setGlobalReference(Object ref) {return SipMain_swigJNI.MwiManager_setGlobalReference(ref); }

public static boolean SimpleManager_setGlobalReference(Object ref) {return SipMain_swigJNI.SimpleManager_setGlobalReference(ref); }

/**
 * The six arguments cross by position alone, so jMessage and jMsgId, both Strings, would be
 * silently swapped if the order here and in SipMain_swigJNI ever differed. The int result is
 * returned without interpretation.
 */
public static int SimpleSendMessage(String jNickname, String jSipUri, String jMessage, String jMsgId, int msgType, boolean bypassEncrypt) {return SipMain_swigJNI.SimpleSendMessage(jNickname, jSipUri, jMessage, jMsgId, msgType, bypassEncrypt); }

public static int SimpleSendTyping(String jNickname, String jSipUri, int typing) {return SipMain_swigJNI.SimpleSendTyping(jNickname, jSipUri, typing); }

public static int SimplePublishMyPresence(String jNickname, int isOnline, int rpidActivity, int rpidUserInput, String jMessage, String jRpidClass, String jOtherText, int rpidOverridingWillingnessOpen) {return SipMain_swigJNI.SimplePublishMyPresence(jNickname, isOnline, rpidActivity, rpidUserInput, jMessage, jRpidClass, jOtherText, rpidOverridingWillingnessOpen); }

public static int SimpleSubscribe(String jSipUri, int contactId) {return SipMain_swigJNI.SimpleSubscribe(jSipUri, contactId); }

public static int SimpleUnSubscribe(int buddyId) {return SipMain_swigJNI.SimpleUnSubscribe(buddyId); }

public static int SubscribePresenceList(String jNickname, String jSipUri, int contactId) {return SipMain_swigJNI.SubscribePresenceList(jNickname, jSipUri, contactId); }

public static int UnsubscribePresenceList() {return SipMain_swigJNI.UnsubscribePresenceList(); }

/**
 * Each string comes with a separate length int: reqIdLen follows jRequestId, headerLen follows
 * jHeader and bodyLen follows jBody. These lengths go across as given and are not compared here
 * with the strings' own lengths, so the caller must supply matching values.
 */
public static int ProcessFetchedContent(String jRequestId, int reqIdLen, int statusCode, String jHeader, int headerLen, String jBody, int bodyLen) {return SipMain_swigJNI.ProcessFetchedContent(jRequestId, reqIdLen, statusCode, jHeader, headerLen, jBody, bodyLen); }

public static boolean SopiAddrBookSubsClient_setGlobalReference(Object ref) {return SipMain_swigJNI.SopiAddrBookSubsClient_setGlobalReference(ref); }

public static int Subscribe(String jNickName) {return SipMain_swigJNI.Subscribe(jNickName); }

public static boolean CallManager_setGlobalReference(Object ref) {return SipMain_swigJNI.CallManager_setGlobalReference(ref); }

public static int checkCpuFeatures() {return SipMain_swigJNI.checkCpuFeatures(); }

public static boolean RegistrationManager_setGlobalReference(Object ref) {return SipMain_swigJNI.RegistrationManager_setGlobalReference(ref); }

public static int createSipHeaderInfo(int header, int action, int method, String jName, String jValue, int index) {return SipMain_swigJNI.createSipHeaderInfo(header, action, method, jName, jValue, index); }

public static int onTimerExpiry(int entryId) {return SipMain_swigJNI.onTimerExpiry(entryId); }

public static void setIgnoreTlsCertVerify(boolean ignoreTlsVerify) {SipMain_swigJNI.setIgnoreTlsCertVerify(ignoreTlsVerify); }

/**
 * Forwards 32 positional arguments that the native declaration names only jarg1 to jarg32, so
 * position is the sole link between a name and its value. For example, doIce is the 22nd argument
 * and arrives as jarg22, a boolean, while doRegevent at 25 is an int. Adding, removing or
 * reordering a parameter needs the same change in SipMain_swigJNI and in the native code. A swap
 * between same-typed neighbours such as jAuthUser and jPassword would still compile.
 */
public static int addAccount(String jNickname, int isPrimary, String jNameAddr, String jRegistrar, String jOutProxy, String jAuthUser, String jPassword, int regTimeout, int regDelayBeforeRefresh, int useSRTP, int useGlobalIP, int globalIPMethod, int keepaliveInterval, int transportType, int useQos, int startRtpPort, int doPresence, int doPresenceAgent, int publishRefresh, int subscribeRefresh, int doMwi, boolean doIce, boolean vpnActive, boolean videoOn, int doRegevent, int doMessage, boolean reuseConnection, boolean mediaPrivateIp, String jUuid, boolean rfcDTMF, boolean passiveSessionTimer, boolean enableIms) {return SipMain_swigJNI.addAccount(jNickname, isPrimary, jNameAddr, jRegistrar, jOutProxy, jAuthUser, jPassword, regTimeout, regDelayBeforeRefresh, useSRTP, useGlobalIP, globalIPMethod, keepaliveInterval, transportType, useQos, startRtpPort, doPresence, doPresenceAgent, publishRefresh, subscribeRefresh, doMwi, doIce, vpnActive, videoOn, doRegevent, doMessage, reuseConnection, mediaPrivateIp, jUuid, rfcDTMF, passiveSessionTimer, enableIms); }

public static int deleteAccount(String jNickname) {return SipMain_swigJNI.deleteAccount(jNickname); }

public static int enableAccount(String jNickname) {return SipMain_swigJNI.enableAccount(jNickname); }

public static int disableAccount(String jNickname) {return SipMain_swigJNI.disableAccount(jNickname); }

/**
 * waitforResponse and thereIsDataConnection are both booleans and go across as jarg1 and jarg2, so
 * swapping them would compile unnoticed.
 */
public static int disableAll(boolean waitforResponse, boolean thereIsDataConnection) {return SipMain_swigJNI.disableAll(waitforResponse, thereIsDataConnection); }

/**
 * initStack reports through an int, while destroyStack further down reports through a boolean, so
 * callers check their results differently.
 */
public static int initStack() {return SipMain_swigJNI.initStack(); }

public static void setUserAgent(String jUserAgent) {SipMain_swigJNI.setUserAgent(jUserAgent); }

public static int checkRegistration(String jNickname) {return SipMain_swigJNI.checkRegistration(jNickname); }

public static boolean destroyStack() {return SipMain_swigJNI.destroyStack(); }

/**
 * Seventeen positional arguments. microphoneGain and speakerGain, 11th and 12th, are the only
 * floats. setMicrophoneGain and setSpeakerGain below each take one such float on its own.
 */
public static int setMediaOptions(int noVad, int useQos, int startRtpPort, boolean strictSdpPort, int noiseReductionIn, int noiseReductionOut, int echoCancellation_tech, int echoCancellation_tail, int clockRate, int mediaQuality, float microphoneGain, float speakerGain, int ringbackTone, boolean useVbr, boolean useVQmon, int keepAliveTls, int packetTime) {return SipMain_swigJNI.setMediaOptions(noVad, useQos, startRtpPort, strictSdpPort, noiseReductionIn, noiseReductionOut, echoCancellation_tech, echoCancellation_tail, clockRate, mediaQuality, microphoneGain, speakerGain, ringbackTone, useVbr, useVQmon, keepAliveTls, packetTime); }

public static int setMicrophoneGain(float microphoneGain) {return SipMain_swigJNI.setMicrophoneGain(microphoneGain); }

public static int setSpeakerGain(float speakerGain) {return SipMain_swigJNI.setSpeakerGain(speakerGain); }

public static int setMinBufferSizeRec(int sizeBytes) {return SipMain_swigJNI.setMinBufferSizeRec(sizeBytes); }

public static int setMinBufferSizePlay(int sizeBytes) {return SipMain_swigJNI.setMinBufferSizePlay(sizeBytes); }

public static int setAutoRecording(int mode) {return SipMain_swigJNI.setAutoRecording(mode); }

public static int setPeakMeterMode(int mode) {return SipMain_swigJNI.setPeakMeterMode(mode); }

public static int setTransport(int transportType, int useQos) {return SipMain_swigJNI.setTransport(transportType, useQos); }

/**
 * imKey, contentType, ntim1 and ntim2 are four Strings in a row, so their order must match the
 * native side exactly; nothing here checks them.
 */
public static int setIMEncryptMode(int imEMode, String imKey, String contentType, String ntim1, String ntim2) {return SipMain_swigJNI.setIMEncryptMode(imEMode, imKey, contentType, ntim1, ntim2); }

/**
 * The four server strings go across as given, and only the boolean from native code reports the
 * outcome.
 */
public static boolean setDnsServers(String dnsServer1, String dnsServer2, String dnsServer3, String dnsServer4) {return SipMain_swigJNI.setDnsServers(dnsServer1, dnsServer2, dnsServer3, dnsServer4); }

public static boolean setTsmServer(String tsmServer) {return SipMain_swigJNI.setTsmServer(tsmServer); }

public static boolean setTsmTransport(int transportType, boolean useTsm, boolean useNagle) {return SipMain_swigJNI.setTsmTransport(transportType, useTsm, useNagle); }

public static void setTscfMediaParams(int mediaTransportType, int redundancyFactor, boolean useLoadBalancing) {SipMain_swigJNI.setTscfMediaParams(mediaTransportType, redundancyFactor, useLoadBalancing); }

public static boolean setStunServer(String stunServer, String domainName) {return SipMain_swigJNI.setStunServer(stunServer, domainName); }

public static boolean setRport(int onOff) {return SipMain_swigJNI.setRport(onOff); }

public static boolean setPrack(int onOff) {return SipMain_swigJNI.setPrack(onOff); }

public static boolean setHashInUri(int onOff) {return SipMain_swigJNI.setHashInUri(onOff); }

public static void setServerProbationPeriod(int period) {SipMain_swigJNI.setServerProbationPeriod(period); }

/**
 * Takes eleven int priorities in a fixed order, from g711uPriority as jarg1 to opusFbPriority as
 * jarg11. Since all are ints, a misplaced value compiles and shows only in behaviour.
 */
public static boolean enableCodecs(int g711uPriority, int g711aPriority, int gsmPriority, int ilbcPriority, int g729Priority, int g722Priority, int silkPriority, int silkwbPriority, int silkswbPriority, int amrwbPriority, int opusFbPriority) {return SipMain_swigJNI.enableCodecs(g711uPriority, g711aPriority, gsmPriority, ilbcPriority, g729Priority, g722Priority, silkPriority, silkwbPriority, silkswbPriority, amrwbPriority, opusFbPriority); }

public static void enableVideoCodecs(int h264Priority, int vp8Priority) {SipMain_swigJNI.enableVideoCodecs(h264Priority, vp8Priority); }

public static boolean regEventSubscribeStart(String jNickName) {return SipMain_swigJNI.regEventSubscribeStart(jNickName); }

public static boolean regEventSubscribeStop(String jNickName) {return SipMain_swigJNI.regEventSubscribeStop(jNickName); }

public static void setCPUPerformance(int period) {SipMain_swigJNI.setCPUPerformance(period); }

public static int SetECParams(int echoCancellation_tech, int echoCancellation_tail) {return SipMain_swigJNI.SetECParams(echoCancellation_tech, echoCancellation_tail); }

public static void NotifySpeakerphoneOn(boolean on) {SipMain_swigJNI.NotifySpeakerphoneOn(on); }

public static void setDestinationIpAffinity(boolean enable) {SipMain_swigJNI.setDestinationIpAffinity(enable); }

/**
 * The String comes straight from native code with no handling here.
 */
public static String getTscfLibVersion() {return SipMain_swigJNI.getTscfLibVersion(); }

public static void setQosSipDscpValue(int QosSipDscpValue) {SipMain_swigJNI.setQosSipDscpValue(QosSipDscpValue); }

public static void setQosRtpDscpValue(int QosRtpDscpValue) {SipMain_swigJNI.setQosRtpDscpValue(QosRtpDscpValue); }

public static void setVqMonOptions(int lq, int cq, int delay, int burst) {SipMain_swigJNI.setVqMonOptions(lq, cq, delay, burst); }

/**
 * call_id crosses unchanged, and the String result is returned exactly as native code gives it.
 */
public static String getPublicIPAddress(int call_id) {return SipMain_swigJNI.getPublicIPAddress(call_id); }

public static boolean PresenceWatcherSubsClient_setGlobalReference(Object ref) {return SipMain_swigJNI.PresenceWatcherSubsClient_setGlobalReference(ref); }

public static int stopPresenceWatcherSubs() {return SipMain_swigJNI.stopPresenceWatcherSubs(); }

public static int startPresenceWatcherSubs(String jNickname, String jSipUri) {return SipMain_swigJNI.startPresenceWatcherSubs(jNickname, jSipUri); }

public static void suppressPresenceWatcherRefresh(int suppress) {SipMain_swigJNI.suppressPresenceWatcherRefresh(suppress); }

/**
 * Eight ints, sipT1 as jarg1 through sipFailoverAdditional as jarg8, with no range check or unit
 * conversion on the Java side.
 */
public static void setSipTimers(int sipT1, int sipT2, int sipT4, int sipTD, int sipTransactionTimeout, int sipTcpConnectTimeout, int sipFailoverMinDelay, int sipFailoverAdditional) {SipMain_swigJNI.setSipTimers(sipT1, sipT2, sipT4, sipTD, sipTransactionTimeout, sipTcpConnectTimeout, sipFailoverMinDelay, sipFailoverAdditional); }

}
