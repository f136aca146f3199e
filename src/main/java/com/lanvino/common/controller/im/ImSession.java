package com.lanvino.common.controller.im;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One conversation (IM, SMS or group chat room) of an account with a remote party, with its
 * messages in time order. The message list also holds TimeStamp entries, rebuilt by
 * recreateTimestamps: one before the first message and one before each message that starts a
 * new day or follows the previous one after more than an hour.
 */
public class ImSession {

	/**
	 * The ordinals are stored in the history file and the database: eSMS is 0, eIM is 1.
	 */
	public enum ESessionType {
		/**
		 * Add new types after eIM only; reordering changes what stored ordinals mean.
		 */
		eSMS,
		eIM
	}

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long TIMESTAMP_GAP = 60 * 60 * 1000;

	private long mId;
	private Account mAccount;
	private String mRemoteAddress;
	private String mRemoteName;
	private String mNickname;
	private ESessionType mSessionType;
	/**
	 * -1 until a contact is set.
	 */
	private int mContactId = -1;
	private Bitmap mContactPhoto;
	private Presence mPresence;
	private String mExternalId;

	private int mNumberOfUnreadMessages;
	private boolean mUserTyping;
	private String mLastUnsentMessage;

	private String mMUCRoom;
	private boolean mMUCRoomActive;
	private ArrayList<String> mParticipants = new ArrayList<String>();

	private ArrayList<InstantMessage> mMessages = new ArrayList<InstantMessage>();
	private boolean mMessagesLoaded;
	private Date mLastMessageDate;
	/**
	 * Formatted once in setLastMessageDate, so a time shown for today stays as it is after
	 * midnight until updateLastMsgInfo runs again.
	 */
	private String mLastMessageDateString = "";

	private boolean mOlderMessagesAvailable;
	private boolean mQueryingOlderMessages;

	public ImSession(Account aAccount, String aRemoteAddress, ESessionType aSessionType) {
		this(aAccount, aRemoteAddress, aSessionType, 0);
	}

	public ImSession(Account aAccount, String aRemoteAddress, ESessionType aSessionType, int aNumberOfUnreadMessages) {
		mAccount = aAccount;
		mRemoteAddress = aRemoteAddress;
		mSessionType = aSessionType;
		mNumberOfUnreadMessages = aNumberOfUnreadMessages;
	}

	public long getId() {
		return mId;
	}

	public void setId(long aId) {
		mId = aId;
	}

	public Account getAccount() {
		return mAccount;
	}

	/**
	 * Accounts are identified by their nickname.
	 */
	public String getAccountId() {
		// null for a session without an account.
		return mAccount == null ? null : mAccount.getNickname();
	}

	public EAccountType getAccountType() {
		return mAccount == null ? null : mAccount.getType();
	}

	public ESessionType getSessionType() {
		return mSessionType;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public void setRemoteAddress(String aRemoteAddress) {
		mRemoteAddress = aRemoteAddress;
	}

	/**
	 * The user part of the remote address, before the "@".
	 */
	public String getUser() {
		return new IImCtrlEvents.SplittedAddress(mRemoteAddress).Address;
	}

	/**
	 * The domain of the remote address, or the account's domain for an address without one.
	 */
	public String getDomain() {
		IImCtrlEvents.SplittedAddress loAddress = new IImCtrlEvents.SplittedAddress(mRemoteAddress);
		if (!loAddress.hasDomain() && mAccount != null) {
			return mAccount.getDomain();
		}
		return loAddress.Domain;
	}

	public String getRemoteName() {
		return mRemoteName;
	}

	public void setRemoteName(String aRemoteName) {
		mRemoteName = aRemoteName;
	}

	/**
	 * The name to show: the nickname, else the remote name, else the remote address.
	 */
	public String getNickname() {
		if (!TextUtils.isEmpty(mNickname)) {
			return mNickname;
		}
		if (!TextUtils.isEmpty(mRemoteName)) {
			return mRemoteName;
		}
		// Never null, so the name can be shown directly.
		return mRemoteAddress == null ? "" : mRemoteAddress;
	}

	public void setNickname(String aNickname) {
		mNickname = aNickname;
	}

	public int getContactId() {
		return mContactId;
	}

	public void setContactId(int aContactId) {
		mContactId = aContactId;
	}

	public Bitmap getContactPhoto() {
		return mContactPhoto;
	}

	public void setContactPhoto(Bitmap aContactPhoto) {
		mContactPhoto = aContactPhoto;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence aPresence) {
		mPresence = aPresence;
	}

	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String aExternalId) {
		mExternalId = aExternalId;
	}

	// ---- unread messages

	public int getNumberOfUnreadMessages() {
		return mNumberOfUnreadMessages;
	}

	public void setNumberOfUnreadMessages(int aNumberOfUnreadMessages) {
		mNumberOfUnreadMessages = aNumberOfUnreadMessages;
	}

	public void addUnreadMessage() {
		mNumberOfUnreadMessages++;
	}

	public void resetUnreadMessages() {
		mNumberOfUnreadMessages = 0;
	}

	// ---- typing and draft

	public boolean isUserTyping() {
		return mUserTyping;
	}

	public void setUserTyping(boolean aUserTyping) {
		mUserTyping = aUserTyping;
	}

	public String getLastUnsentMessage() {
		return mLastUnsentMessage;
	}

	public void setLastUnsentMessage(String aLastUnsentMessage) {
		mLastUnsentMessage = aLastUnsentMessage;
	}

	// ---- group chat

	public String getMUCRoom() {
		return mMUCRoom;
	}

	public void setMUCRoom(String aMUCRoom) {
		mMUCRoom = aMUCRoom;
	}

	public boolean getMUCRoomActive() {
		return mMUCRoomActive;
	}

	public void setMUCRoomActive(boolean aActive) {
		mMUCRoomActive = aActive;
	}

	public void addRemoveParticipant(String aParticipant, boolean aAdd) {
		// null or empty names are ignored, and adding keeps the list free of duplicates.
		if (TextUtils.isEmpty(aParticipant)) {
			return;
		}
		if (aAdd) {
			if (!mParticipants.contains(aParticipant)) {
				mParticipants.add(aParticipant);
			}
		} else {
			mParticipants.remove(aParticipant);
		}
	}

	/**
	 * The participants joined with ", ", as shown in the title and stored in the database.
	 */
	public String getParticipants() {
		return TextUtils.join(", ", mParticipants);
	}

	/**
	 * True if the address, or its user part, is one of the participants.
	 */
	public boolean isInParticipants(String aAddress) {
		if (aAddress == null) {
			return false;
		}
		return mParticipants.contains(aAddress) || mParticipants.contains(new IImCtrlEvents.SplittedAddress(aAddress).Address);
	}

	// ---- older messages (SMS sync paging)

	public boolean isOlderMessagesAvailable() {
		return mOlderMessagesAvailable;
	}

	public void setOlderMessagesAvailable(boolean aAvailable) {
		mOlderMessagesAvailable = aAvailable;
	}

	public boolean isQueryingOlderMessages() {
		return mQueryingOlderMessages;
	}

	public void setQueryingOlderMessages(boolean aQuerying) {
		mQueryingOlderMessages = aQuerying;
	}

	// ---- messages

	/**
	 * True once the whole message list has been set (from the database or the history file).
	 */
	public boolean areMessagesLoaded() {
		return mMessagesLoaded;
	}

	/**
	 * Appends a message (the unread count is kept by addUnreadMessage and its callers).
	 */
	public synchronized void addInstantMessageToSession(InstantMessage aInstantMessage) {
		// Compared with the newest real message, so the first message of a session always gets a
		// stamp.
		if (needsTimeStamp(getLastMessage(), aInstantMessage)) {
			mMessages.add(createTimeStamp(aInstantMessage.getMessageDate()));
		}
		mMessages.add(aInstantMessage);
		updateLastMsgInfo();
	}

	/**
	 * Puts an older message at the start of the list; recreateTimestamps is called after a batch.
	 */
	public synchronized void addToFront(InstantMessage aInstantMessage) {
		// No stamp and no last-message update: an older message doesn't change the newest one.
		mMessages.add(0, aInstantMessage);
	}

	/**
	 * Replaces all messages; TimeStamp entries in the given list are dropped and rebuilt.
	 */
	public synchronized void setAllSessionMessages(List<InstantMessage> aMessages) {
		// A new list, so later changes to the caller's list don't reach the session.
		ArrayList<InstantMessage> loMessages = new ArrayList<InstantMessage>();
		for (InstantMessage tMessage : aMessages) {
			if (tMessage.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
				loMessages.add(tMessage);
			}
		}
		mMessages = loMessages;
		mMessagesLoaded = true;
		recreateTimestamps();
	}

	public synchronized void removeInstantMessages(Collection<InstantMessage> aMessages) {
		mMessages.removeAll(aMessages);
		// A removed message can leave a stamp with nothing under it, so the stamps are rebuilt.
		recreateTimestamps();
		updateLastMsgInfo();
	}

	public synchronized void deleteInstantMessageFromSession(InstantMessage aInstantMessage) {
		mMessages.remove(aInstantMessage);
		recreateTimestamps();
		updateLastMsgInfo();
	}

	/**
	 * Sorts the messages by date, keeping the order of messages with the same date.
	 */
	public synchronized void sortMessageList() {
		// Collections.sort is stable, so messages with equal dates keep their order. Stamps are
		// sorted along but dropped and rebuilt next.
		Collections.sort(mMessages, new Comparator<InstantMessage>() {
			public int compare(InstantMessage aMessage1, InstantMessage aMessage2) {
				return aMessage1.getMessageDate().compareTo(aMessage2.getMessageDate());
			}
		});
		recreateTimestamps();
	}

	public synchronized void recreateTimestamps() {
		ArrayList<InstantMessage> loMessages = new ArrayList<InstantMessage>();
		InstantMessage lPrevious = null;
		for (InstantMessage tMessage : mMessages) {
			// Old stamps are skipped, so rebuilding twice gives the same list.
			if (tMessage.getMessageType() == InstantMessage.EInstantMessageType.TimeStamp) {
				continue;
			}
			if (needsTimeStamp(lPrevious, tMessage)) {
				loMessages.add(createTimeStamp(tMessage.getMessageDate()));
			}
			loMessages.add(tMessage);
			// Only real messages become the previous one; stamps never count as a gap's start.
			lPrevious = tMessage;
		}
		mMessages = loMessages;
	}

	private boolean needsTimeStamp(InstantMessage aPrevious, InstantMessage aMessage) {
		if (aMessage.getMessageType() == InstantMessage.EInstantMessageType.TimeStamp) {
			return false;
		}
		if (aPrevious == null) {
			return true;
		}
		Date ldPrevious = aPrevious.getMessageDate();
		Date ldMessage = aMessage.getMessageDate();
		// 23:50 then 00:10 gets a stamp (new day), as does 10:00 then 11:01 (more than an hour);
		// exactly one hour on the same day gets none.
		return !isSameDay(ldPrevious, ldMessage) || ldMessage.getTime() - ldPrevious.getTime() > TIMESTAMP_GAP;
	}

	private InstantMessage createTimeStamp(Date aDate) {
		// A stamp has an empty body and carries the date of the message after it.
		return new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp, "", aDate, aDate);
	}

	/**
	 * The messages with their TimeStamp entries, as the conversation screen shows them.
	 */
	public synchronized List<InstantMessage> getReadOnlyList() {
		// A snapshot: later changes to the session don't show in the returned list.
		return Collections.unmodifiableList(new ArrayList<InstantMessage>(mMessages));
	}

	/**
	 * Iterates over a copy of the list, TimeStamp entries included.
	 */
	public synchronized Iterator<InstantMessage> getInstantMessageIterator() {
		return new ArrayList<InstantMessage>(mMessages).iterator();
	}

	/**
	 * The number of messages, TimeStamp entries left out.
	 */
	public synchronized int getNumberOfTotalMessages() {
		int liCount = 0;
		for (InstantMessage tMessage : mMessages) {
			if (tMessage.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
				liCount++;
			}
		}
		return liCount;
	}

	/**
	 * The newest message, or null; TimeStamp entries are skipped.
	 */
	public synchronized InstantMessage getLastMessage() {
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			if (mMessages.get(i).getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
				return mMessages.get(i);
			}
		}
		return null;
	}

	/**
	 * The message with this external (server) id, or null.
	 */
	public synchronized InstantMessage getInstantMessageById(String aExternalId) {
		if (aExternalId == null) {
			return null;
		}
		for (InstantMessage tMessage : mMessages) {
			if (aExternalId.equals(tMessage.getExternalId())) {
				return tMessage;
			}
		}
		return null;
	}

	/**
	 * Sets the error of a delivery response on a message of this session; false if the message is
	 * not in this session.
	 */
	public synchronized boolean updateInstantMessageFromResponse(InstantMessage aInstantMessage, EImErrorType aErrorType) {
		// contains uses equals, so the message must be in this session's list.
		if (aInstantMessage == null || !mMessages.contains(aInstantMessage)) {
			return false;
		}
		aInstantMessage.setErrorType(aErrorType);
		return true;
	}

	/**
	 * True if an outgoing message failed to be delivered.
	 */
	public synchronized boolean containsMessagesWithSendErrors() {
		for (InstantMessage tMessage : mMessages) {
			// A null error type counts as no error.
			if (tMessage.getMessageType() == InstantMessage.EInstantMessageType.Outgoing && tMessage.getErrorType() != null
					&& tMessage.getErrorType() != EImErrorType.eNoError) {
				return true;
			}
		}
		return false;
	}

	// ---- last message information

	public Date getLastMessageDate() {
		return mLastMessageDate;
	}

	public void setLastMessageDate(Date aDate) {
		mLastMessageDate = aDate;
		mLastMessageDateString = formatDate(aDate);
	}

	/**
	 * The last message date as the session list shows it: the time for today, else the date.
	 */
	public String getLastMessageDateString() {
		return mLastMessageDateString;
	}

	/**
	 * Takes the date of the newest message (if any) and formats it again against today's date.
	 */
	public void updateLastMsgInfo() {
		InstantMessage lLastMessage = getLastMessage();
		// With no messages the old date is kept, but it is formatted again against today.
		setLastMessageDate(lLastMessage != null ? lLastMessage.getMessageDate() : mLastMessageDate);
	}

	static String formatDate(Date aDate) {
		if (aDate == null) {
			return "";
		}
		// Today is taken when formatting, not when the message arrived.
		if (isSameDay(aDate, new Date())) {
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(aDate);
		}
		return DateFormat.getDateInstance(DateFormat.SHORT).format(aDate);
	}

	private static boolean isSameDay(Date aDate1, Date aDate2) {
		Calendar lCal1 = Calendar.getInstance();
		lCal1.setTime(aDate1);
		Calendar lCal2 = Calendar.getInstance();
		lCal2.setTime(aDate2);
		// Both fields are needed: 1 January of two years has the same day of year. The default
		// time zone decides the day.
		return lCal1.get(Calendar.YEAR) == lCal2.get(Calendar.YEAR) && lCal1.get(Calendar.DAY_OF_YEAR) == lCal2.get(Calendar.DAY_OF_YEAR);
	}
}
