/*
 * Wraps XmppJni_swigJNI in static methods for connecting, pinging, publishing presence, managing
 * subscriptions and contacts, sending messages, group-chat requests and typing notices. Every
 * method except setGlobalReference and XmppInit passes a jNickname string first, followed by its
 * own arguments in declared order. Most calls return the native int unchanged, and XmppSendMessage
 * returns a String. No argument is checked or copied here, so null strings reach native code as
 * given.
 */
package com.lanvino.common.suainterface.jni;

public class XmppJni_swig {

  public static boolean setGlobalReference(Object app) { return XmppJni_swigJNI.setGlobalReference(app); }
  public static int XmppInit() { return XmppJni_swigJNI.XmppInit(); }
  /**
   * The port is the only int among seven arguments. All seven are forwarded by position, so the
   * order here must match XmppJni_swigJNI.XmppConnect exactly.
   */
  public static int XmppConnect(String jNickname, String jJid, String jPassword, String jServer, int jServerPort, String jDomain, String jResource) { return XmppJni_swigJNI.XmppConnect(jNickname, jJid, jPassword, jServer, jServerPort, jDomain, jResource); }
  public static int XmppPing(String jNickname) { return XmppJni_swigJNI.XmppPing(jNickname); }
  public static int XmppDisconnect(String jNickname) { return XmppJni_swigJNI.XmppDisconnect(jNickname); }
  public static int XmppIsConnected(String jNickname) { return XmppJni_swigJNI.XmppIsConnected(jNickname); }
  public static int XmppPublish(String jNickname, int jApplicationId, int jGeneralActivity, int jSpecificActivity, String jStatus) { return XmppJni_swigJNI.XmppPublish(jNickname, jApplicationId, jGeneralActivity, jSpecificActivity, jStatus); }
  public static int XmppSubscribe(String jNickname, String jJid, String jNote) { return XmppJni_swigJNI.XmppSubscribe(jNickname, jJid, jNote); }
  /**
   * jValue is an int passed unchanged. Its meaning and allowed values are decided only in native
   * code.
   */
  public static int XmppSubscriptionAck(String jNickname, String jJid, int jValue) { return XmppJni_swigJNI.XmppSubscriptionAck(jNickname, jJid, jValue); }
  public static int XmppAdd(String jNickname, String jJid) { return XmppJni_swigJNI.XmppAdd(jNickname, jJid); }
  public static int XmppAddWithName(String jNickname, String jJid, String jName) { return XmppJni_swigJNI.XmppAddWithName(jNickname, jJid, jName); }
  public static int XmppUnsubscribe(String jNickname, String jJid) { return XmppJni_swigJNI.XmppUnsubscribe(jNickname, jJid); }
  public static int XmppRemove(String jNickname, String jJid) { return XmppJni_swigJNI.XmppRemove(jNickname, jJid); }
  public static int XmppCancel(String jNickname, String jJid) { return XmppJni_swigJNI.XmppCancel(jNickname, jJid); };
  /**
   * This is the only call that returns a String instead of an int. Whatever native code returns,
   * including null, reaches the caller unchanged.
   */
  public static String XmppSendMessage(String jNickname, String jJid, String jMessage) { return XmppJni_swigJNI.XmppSendMessage(jNickname, jJid, jMessage); }
  public static int XmppSendGCInvite(String jNickname, String jRoomJid, String jInviteeJid, String jMessage) { return XmppJni_swigJNI.XmppSendGCInvite(jNickname, jRoomJid, jInviteeJid, jMessage); }
  public static int XmppSendGCCreationReq(String jNickname, String jChatRoomName) { return XmppJni_swigJNI.XmppSendGCCreationReq(jNickname, jChatRoomName); }
  public static int XmppSendGCLeaveReq(String jNickname, String jChatRoomId) { return XmppJni_swigJNI.XmppSendGCLeaveReq(jNickname, jChatRoomId); }
  /**
   * The typing state travels as an int rather than a boolean, so callers must pass whatever
   * numbers native code expects.
   */
  public static int XmppSendTyping(String jNickname, String jJid, int jIsTyping) { return XmppJni_swigJNI.XmppSendTyping(jNickname, jJid, jIsTyping); }

}
