/*
 * Callbacks the IM UI controller sends to the IM screens, most of them IM controller events passed
 * straight through. In ImUICtrl, onMessageReceived arrives only after an incoming message has
 * already been marked read or unread. onImSessionListChanged also stands for session deletes,
 * session reads and a reset of remote names. onImUIShutdown comes last, after the controller has
 * detached from its own sources.
 */
package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.util.BriaError;

/**
 * Observer of the IM UI controller (the IM screens).
 */
public interface IImUICtrlObserver extends IUICtrlObserver {

	public void onPresenceUpdate(Presence aPresence);

	public void onRemotePartyPresenceUpdate(Presence aPresence);

	public void onMessageQueued(InstantMessage aInstantMessage, String aResult);

	public void onMessageDeliveryFailed(InstantMessage aInstantMessage);

	public void onMessageReceived(InstantMessage aInstantMessage);

	public void onUserTyping(ImSession aImSession);

	public void onImSessionListChanged();

	/**
	 * @param aNumberOfUnreadMessages unread IM and SMS messages together
	 */
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages);

	public void onMessagesAddedToSession();

	public void onAccountChangedDeletedOrAdded();

	public void onError(IImManager.EImErrorType aImErrorType, BriaError aError, Object aErrorObject);

	public void onImUIShutdown();
}
