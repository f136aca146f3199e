/*
 * Declares the native side of SipMain_swig: one static native method per wrapper method, with the
 * same name and the same parameter and return types in the same order. Parameters are named only
 * jarg1, jarg2 and so on, so the wrapper's argument order is the only mapping from meaning to
 * position. Calling any of them needs a native library already loaded that binds these exact names
 * and signatures; otherwise the JVM throws UnsatisfiedLinkError.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Holds only native declarations. When linking uses JNI's standard naming, each native function
 * name encodes this package, class and method name, so renaming or moving any of them breaks the
 * link.
 */
public class SipMain_swigJNI {

/**
 * Receives the object passed by MwiManager_setGlobalReference. The other _setGlobalReference
 * declarations take an Object and return boolean the same way.
 */
public final static native boolean MwiManager_setGlobalReference(Object jarg1);

public final static native boolean SimpleManager_setGlobalReference(Object jarg1);

public final static native int SimpleSendMessage(String jarg1, String jarg2, String jarg3, String jarg4, int jarg5, boolean jarg6);

public final static native int SimpleSendTyping(String jarg1, String jarg2, int jarg3);

public final static native int SimplePublishMyPresence(String jarg1, int jarg2, int jarg3, int jarg4, String jarg5, String jarg6, String jarg7, int jarg8);

public final static native int SimpleSubscribe(String jarg1, int jarg2);

public final static native int SimpleUnSubscribe(int jarg1);

public final static native int SubscribePresenceList(String jarg1, String jarg2, int jarg3);

public final static native int UnsubscribePresenceList();

/**
 * jarg2, jarg5 and jarg7 carry the lengths that follow jarg1, jarg4 and jarg6 in the wrapper call.
 */
public final static native int ProcessFetchedContent(String jarg1, int jarg2, int jarg3, String jarg4, int jarg5, String jarg6, int jarg7);

public final static native boolean SopiAddrBookSubsClient_setGlobalReference(Object jarg1);

public final static native int Subscribe(String jarg1);

public final static native boolean CallManager_setGlobalReference(Object jarg1);

public final static native int checkCpuFeatures();

public final static native boolean RegistrationManager_setGlobalReference(Object jarg1);

public final static native int createSipHeaderInfo(int jarg1, int jarg2, int jarg3, String jarg4, String jarg5, int jarg6);

public final static native int onTimerExpiry(int jarg1);

public final static native void setIgnoreTlsCertVerify(boolean jarg1);

/**
 * Thirty-two parameters: Strings at positions 1, 3 to 7 and 29, booleans at 22 to 24, 27, 28 and
 * 30 to 32, and ints everywhere else. This pattern must match the wrapper's parameter types
 * position by position.
 */
public final static native int addAccount(String jarg1, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, int jarg8, int jarg9, int jarg10, int jarg11, int jarg12, int jarg13, int jarg14, int jarg15, int jarg16, int jarg17, int jarg18, int jarg19, int jarg20, int jarg21, boolean jarg22, boolean jarg23, boolean jarg24, int jarg25, int jarg26, boolean jarg27, boolean jarg28, String jarg29, boolean jarg30, boolean jarg31, boolean jarg32);

public final static native int deleteAccount(String jarg1);

public final static native int enableAccount(String jarg1);

public final static native int disableAccount(String jarg1);

public final static native int disableAll(boolean jarg1, boolean jarg2);

public final static native int initStack();

public final static native void setUserAgent(String jarg1);

public final static native int checkRegistration(String jarg1);

public final static native boolean destroyStack();

/**
 * Floats sit at jarg11 and jarg12 and booleans at jarg4, jarg14 and jarg15; the rest are ints.
 */
public final static native int setMediaOptions(int jarg1, int jarg2, int jarg3, boolean jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int jarg9, int jarg10, float jarg11, float jarg12, int jarg13, boolean jarg14, boolean jarg15, int jarg16, int jarg17);

public final static native int setMicrophoneGain(float jarg1);

public final static native int setSpeakerGain(float jarg1);

public final static native int setMinBufferSizeRec(int jarg1);

public final static native int setMinBufferSizePlay(int jarg1);

public final static native int setAutoRecording(int jarg1);

public final static native int setPeakMeterMode(int jarg1);

public final static native int setTransport(int jarg1, int jarg2);

public final static native int setIMEncryptMode(int jarg1, String jarg2, String jarg3, String jarg4, String jarg5);

public final static native boolean setDnsServers(String jarg1, String jarg2, String jarg3, String jarg4);

public final static native boolean setTsmServer(String jarg1);

public final static native boolean setTsmTransport(int jarg1, boolean jarg2, boolean jarg3);

public final static native void setTscfMediaParams(int jarg1, int jarg2, boolean jarg3);

public final static native boolean setStunServer(String jarg1, String jarg2);

public final static native boolean setRport(int jarg1);

public final static native boolean setPrack(int jarg1);

public final static native boolean setHashInUri(int jarg1);

public final static native void setServerProbationPeriod(int jarg1);

/**
 * All eleven priorities are ints, so the Java signature alone cannot catch a wrong order.
 */
public final static native boolean enableCodecs(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int jarg9, int jarg10, int jarg11);

public final static native void enableVideoCodecs(int jarg1, int jarg2);

public final static native boolean regEventSubscribeStart(String jarg1);

public final static native boolean regEventSubscribeStop(String jarg1);

public final static native void setCPUPerformance(int jarg1);

public final static native int SetECParams(int jarg1, int jarg2);

public final static native void NotifySpeakerphoneOn(boolean jarg1);

public final static native void setDestinationIpAffinity(boolean jarg1);

public final static native String getTscfLibVersion();

public final static native void setQosSipDscpValue(int jarg1);

public final static native void setQosRtpDscpValue(int jarg1);

public final static native void setVqMonOptions(int jarg1, int jarg2, int jarg3, int jarg4);

public final static native String getPublicIPAddress(int jarg1);

public final static native boolean PresenceWatcherSubsClient_setGlobalReference(Object jarg1);

public final static native int stopPresenceWatcherSubs();

public final static native int startPresenceWatcherSubs(String jarg1, String jarg2);

public final static native void suppressPresenceWatcherRefresh(int jarg1);

/**
 * Eight ints in the same order as the parameters of SipMain_swig.setSipTimers.
 */
public final static native void setSipTimers(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8);

}
