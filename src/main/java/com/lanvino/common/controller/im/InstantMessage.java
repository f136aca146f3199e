package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;

import java.util.Date;

/**
 * One message of an ImSession. A message starts read: the IM UI controller marks an arriving
 * message unread when its conversation is not on screen, and a stored message gets its state
 * from the store.
 */
public class InstantMessage {

	/**
	 * The ordinals are stored in the history file and the database (Incoming 0, Outgoing 1).
	 * TimeStamp entries are made by the session for the list and are never stored; Local
	 * notices are only shown.
	 */
	public enum EInstantMessageType {
		Incoming,
		Outgoing,
		TimeStamp,
		Local
	}

	/**
	 * 0 until setId is called.
	 */
	private long mId;
	private ImSession mImSession;
	private EInstantMessageType mMessageType;
	private String mMessage;
	private Date mMessageDate;
	private Date mDeliveredDate;
	private EImErrorType mErrorType;
	private String mExternalId;
	private boolean mRead = true;
	private boolean mPending;
	/**
	 * Starts delivered and not pending, as mRead starts read; only the setters change these flags.
	 */
	private boolean mDelivered = true;
	/**
	 * 0 until setSyncUid is called.
	 */
	private long mSyncUid;

	/**
	 * Both dates are the moment of construction, as two separate Date objects, so changing one
	 * leaves the other as it was.
	 */
	public InstantMessage(ImSession aImSession, EInstantMessageType aMessageType, String aMessage) {
		this(aImSession, aMessageType, aMessage, new Date(), new Date());
	}

	/**
	 * The dates are kept as given, not copied: a caller that later changes its Date changes this
	 * message's date too. A null delivered date reaches ImSession.formatDate as null.
	 */
	public InstantMessage(ImSession aImSession, EInstantMessageType aMessageType, String aMessage, Date aMessageDate, Date aDeliveredDate) {
		mImSession = aImSession;
		mMessageType = aMessageType;
		mMessage = aMessage;
		mMessageDate = aMessageDate;
		mDeliveredDate = aDeliveredDate;
	}

	public long getId() {
		return mId;
	}

	public void setId(long aId) {
		mId = aId;
	}

	public ImSession getImSession() {
		return mImSession;
	}

	public EInstantMessageType getMessageType() {
		return mMessageType;
	}

	public String getMessage() {
		return mMessage;
	}

	public Date getMessageDate() {
		return mMessageDate;
	}

	public Date getDeliveredDate() {
		return mDeliveredDate;
	}

	/**
	 * The delivery date as the session list formats dates: the time for today, else the date.
	 */
	public String getDeliveredDateString() {
		return ImSession.formatDate(mDeliveredDate);
	}

	public EImErrorType getErrorType() {
		return mErrorType;
	}

	public void setErrorType(EImErrorType aErrorType) {
		mErrorType = aErrorType;
	}

	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String aExternalId) {
		mExternalId = aExternalId;
	}

	public boolean isRead() {
		return mRead;
	}

	public void setRead(boolean aRead) {
		mRead = aRead;
	}

	public boolean isPending() {
		return mPending;
	}

	public void setPending(boolean aPending) {
		mPending = aPending;
	}

	public boolean isDelivered() {
		return mDelivered;
	}

	public void setDelivered(boolean aDelivered) {
		mDelivered = aDelivered;
	}

	public long getSyncUid() {
		return mSyncUid;
	}

	public void setSyncUid(long aSyncUid) {
		mSyncUid = aSyncUid;
	}
}
