/*
 * Declares the native methods behind XmppJni_swig. Only argument position and type matter to JNI,
 * so the parameter names here carry no meaning for the call. Changing any signature also requires
 * the matching native symbol to change.
 */
package com.lanvino.common.suainterface.jni;

public class XmppJni_swigJNI {
	public final static native boolean setGlobalReference(Object jarg1);

	public final static native int XmppInit();

	public final static native int XmppConnect(String jarg1, String jarg2, String jarg3, String jarg4, int jarg5, String jarg6, String jarg7);

	public final static native int XmppPing(String jarg1);

	public final static native int XmppDisconnect(String jarg1);

	public final static native int XmppIsConnected(String jarg1);

	public final static native int XmppPublish(String jarg1, int jarg2, int jarg3, int jarg4, String jarg5);

	public final static native int XmppSubscribe(String jarg1, String jarg2, String jarg3);

	public final static native int XmppSubscriptionAck(String jarg1, String jarg2, int jarg3);

	public final static native int XmppAdd(String jarg1, String jarg2);

	public final static native int XmppAddWithName(String jarg1, String jarg2, String jarg3);

	public final static native int XmppUnsubscribe(String jarg1, String jarg2);

	public final static native int XmppRemove(String jarg1, String jarg2);

	public final static native int XmppCancel(String jarg1, String jarg2);

	/**
	 * The returned String is a new Java object built by native code, and it may be null.
	 */
	public final static native String XmppSendMessage(String jarg1, String jarg2, String jarg3);

	/**
	 * The wrapper fills these positions in the order nickname, room jid, invitee jid, message. The
	 * names declared here do not affect which value lands where.
	 */
	public final static native int XmppSendGCInvite(String jGCJid, String jGCName, String jRecipient, String jReason);

	public final static native int XmppSendGCCreationReq(String xmppId, String roomName);

	public final static native int XmppSendGCLeaveReq(String xmppId, String roomId);

	public final static native int XmppSendTyping(String jarg1, String jarg2, int jarg3);
}
