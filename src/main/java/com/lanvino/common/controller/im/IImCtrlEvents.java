package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.presence.Presence;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Actions of the IM controller: sessions, messages, unread counters and the user's own presence.
 */
public interface IImCtrlEvents {

	/**
	 * An address split at its "@" into the user part (Address) and the domain part (Domain).
	 * "alice@example.com" gives "alice" and "example.com"; an address without "@" keeps all of it
	 * in Address with an empty Domain, and a null address gives two empty strings.
	 */
	public static class SplittedAddress {
		/**
		 * Both parts start empty, so neither is ever null.
		 */
		public String Address = "";
		public String Domain = "";

		public SplittedAddress(String aAddress) {
			if (aAddress != null) {
				// Split at the first "@": "a@b@c" gives "a" and "b@c".
				int liAt = aAddress.indexOf('@');
				if (liAt >= 0) {
					Address = aAddress.substring(0, liAt);
					Domain = aAddress.substring(liAt + 1);
				} else {
					Address = aAddress;
				}
			}
		}

		public boolean hasDomain() {
			// "alice@" has an empty domain, so hasDomain is false for it.
			return Domain.length() > 0;
		}
	}

	public boolean sendTypingNotification(ImSession aImSession);

	public boolean sendMessage(InstantMessage aMessage);

	public boolean resendFailedMessage(InstantMessage aInstantMessage);

	public boolean sendInvite(ImSession imSession, String invitee);

	public boolean createMUCRoom(ImSession imSession, String invitee1, String invitee2);

	public void updatePresence(Presence aPresence, boolean manuallyTriggered);

	public boolean isPresenceChanged();

	public void savePresenceToSettings(Presence presence);

	public Presence getPresenceFromSettings(Presence.EPresenceStatus forcedStatus);

	public Presence getPresence();

	public boolean deleteMessage(InstantMessage instantMessage);

	public boolean deleteImSession(ImSession imSession);

	public ImSession startImSession(String aAccountId, String aRemoteAddress, ESessionType aSessionType);

	public ImSession startGroupChatSession(String aAccountId, String aRemoteAddress1, String aRemoteAddress2, ESessionType aSessionType);

	/**
	 * Gets the session or creates it without telling the observers.
	 */
	public ImSession getImSessionOrCreateNew(String aAccountId, String aRemoteAddress, ESessionType aSessionType, int aNumberOfUnreadMessages, String chatRoom);

	/**
	 * Sessions of the current session type, newest first.
	 */
	public Collection<ImSession> getAllActiveSessions();

	public Collection<ImSession> getAllSessions();

	/**
	 * Loads the stored conversations; loadedSomeSessions and finishedLoadSessions report back.
	 */
	public void loadAllSessions();

	public void loadedSomeSessions();

	public void finishedLoadSessions();

	public void disconnectedFromAccount(Account aAccount);

	public String getImSessionKey(String aAccountId, String aRemoteAddress, ESessionType aSessionType, String aRoom);

	public String getImSessionKey(ImSession aImSession);

	public void setSessionType(ESessionType aSessionType);

	public ESessionType getSessionType();

	public int getNumberOfUnreadIMandSMSMessages();

	public int getNumberOfUnreadIMMessages();

	public int getNumberOfUnreadSMSMessages();

	public ReentrantLock getImUpdateLock();

	public void markInstantMessageAsUnread(InstantMessage aInstantMessage);

	public void markInstantMessageAsRead(InstantMessage aInstantMessage);

	public void markImSessionAsRead(ImSession aImSession);

	public String getLastUnreadMessageBodyText();

	public String getLastUnreadMessageDisplayName();

	public List<InstantMessage> getMessages4Session(ImSession imSession);

	public void newIMAPMessagesArrived();
}
