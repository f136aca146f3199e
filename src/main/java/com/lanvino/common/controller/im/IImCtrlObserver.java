/*
 * Callbacks from the IM controller to its observers: errors, own and remote presence, typing,
 * session list changes, and each stage of a message from queued and sent to received, read, failed
 * or deleted.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaError;

/**
 * Observer of the IM controller.
 */
public interface IImCtrlObserver extends IRealCtrlObserver {

	public void onError(EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject);

	public void onPresenceUpdate(Presence aPresence);

	public void onRemotePartyPresenceUpdate(Presence aPresence);

	public void onUserTyping(ImSession aImSession);

	public void onImSessionListChanged();

	public void onImSessionDeleted(ImSession aImSession);

	public void onImSessionRead(ImSession aImSession);

	public void onMessageQueued(InstantMessage aInstantMessage, String aResult);

	public void onMessageDeliveryFailed(InstantMessage aMessage);

	public void onMessageReceived(InstantMessage aMessage);

	public void onMessageSend(InstantMessage aMessage);

	public void onMessageRead(InstantMessage aMessage);

	public void onMessageDeleted(InstantMessage aMessage);

	/**
	 * Passes the new unread count with its session type, so SMS and IM counters are told apart.
	 */
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages, ImSession.ESessionType aSessionType);

	public void onMessagesAddedToSession();
}
