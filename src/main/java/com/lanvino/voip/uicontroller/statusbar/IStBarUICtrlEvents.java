/*
 * Actions for the status bar UI controller. It posts status, urgent and error messages tagged with
 * a category, and holds the send-log helper and the account notification. It also refreshes
 * notifications for remote debugging, unread messages by session type and buddy subscription
 * requests, and reacts to locale changes.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.util.BriaSendLog;

public interface IStBarUICtrlEvents extends IUICtrlEvents
{
	/** The status bar reports through messages and notifications; it has no states of its own. */
	public enum EStBarUIState implements IUIStateEnum { eIdle }

	public BriaSendLog getBriaSendLog();
	public void setBriaSendLog(BriaSendLog briaSendLog);
	
	public void sendNewStatusMsg(String statusMsg, StatusMessage.EStatusMsgCategory category);
	public void sendNewUrgentMsg(String statusMsg, String title, StatusMessage.EStatusMsgCategory category);
	public void sendNewErrorMsg(String statusMsg, String title, StatusMessage.EStatusMsgCategory category);
	/**
	 * An overload that takes no title, unlike the titled error variant above.
	 */
	public void sendNewErrorMsg(String statusMsg, StatusMessage.EStatusMsgCategory category);
	/**
	 * Posts a message that is already built, with its type and category set by the caller.
	 */
	public void sendNewMsg(StatusMessage statusMsg);

	public Notification getAccountNotification();
	public void setAccountNotification(Notification n);
	public void	onLocaleChanged();

	public void updateRemoteDebugNotification(boolean active);
	/**
	 * Gives the unread count for one session type, for the unread-messages notification.
	 */
	public void updateUnreadMessagesNotification(int unreaRead, ImSession.ESessionType itemID);
	public void updateBuddySubscReqNotification(boolean bActive);
}
