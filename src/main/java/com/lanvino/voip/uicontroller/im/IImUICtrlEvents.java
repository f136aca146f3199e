/*
 * Declares the actions the IM screens call on their UI controller: starting and deleting
 * one-to-one and group sessions, sending, resending and deleting messages, listing messages,
 * reading unread counts, presence, and notification helpers. In ImUICtrl most of them forward to
 * the IM controller. The last IM session is held by the UI controller itself, so setLastIMSession,
 * sendTypingNotification and deleteImSession all work on that one field.
 */
package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.Collection;
import java.util.List;

/**
 * Actions of the IM UI controller, used by the IM screens and the screens that open a
 * conversation (contacts, buddies, call log).
 */
public interface IImUICtrlEvents extends IUICtrlEvents {

	/**
	 * The only state; ImUICtrl sets it in its constructor and never changes it.
	 */
	enum EImUIState implements IUIStateEnum {
		eDefault
	}

	/**
	 * The session of the conversation screen.
	 */
	public ImSession getLastIMSession();

	/**
	 * In ImUICtrl this session is the one typing notifications go to, and the one incoming
	 * messages are compared against by identity to decide whether they are read at once; with
	 * null, every incoming message counts as unread.
	 */
	public void setLastIMSession(ImSession aImSession);

	public ImSession startImSession(String aAccountId, String aRemoteAddress, ESessionType aSessionType);

	public ImSession startGroupChatSession(String aAccountId, String aRemoteAddress1, String aRemoteAddress2, ESessionType aSessionType);

	public boolean deleteImSession(ImSession aImSession);

	public boolean deleteInstantMessage(InstantMessage aInstantMessage);

	public boolean sendMessage(InstantMessage aInstantMessage);

	public boolean resendFailedMessage(InstantMessage aInstantMessage);

	public boolean sendInvite(ImSession aImSession, String aInvitee);

	public boolean createMUCRoom(ImSession aImSession, String aInvitee1, String aInvitee2);

	/**
	 * There is no session argument: ImUICtrl uses the last IM session, and sends nothing when that
	 * is null or is a group session with a MUC room.
	 */
	public void sendTypingNotification(boolean aTyping);

	public Collection<ImSession> getAllActiveSessions();

	public List<InstantMessage> getMessages4Session(ImSession aImSession);

	public void markImSessionAsRead(ImSession aImSession);

	public ESessionType getSessionType();

	public void setSessionType(ESessionType aSessionType);

	/**
	 * IM and SMS unread counts are kept apart here, while
	 * IImUICtrlObserver.onUnreadMessageNumberUpdated reports them together.
	 */
	public int getNumberOfUnreadIMMessages();

	public int getNumberOfUnreadSMSMessages();

	public String getLastUnreadMessageBodyText();

	public String getLastUnreadMessageDisplayName();

	public Presence getPresence();

	public void updatePresence(Presence aPresence);

	public boolean isPresenceChanged();

	public void savePresenceToSettings(Presence aPresence);

	/**
	 * The message with its emoticon codes shown as pictures.
	 */
	public CharSequence getMessageWithUTF8Emoticons(String aMessage);

	/**
	 * In ImUICtrl this clears every session's contact id and nickname, then fires a single
	 * onImSessionListChanged.
	 */
	public void resetSessionsRemoteNames();

	/**
	 * Sound and vibration are each controlled by their own setting, so either, both or neither may
	 * happen.
	 */
	public void playNotificationSound();
}
