package com.lanvino.common.controller.im;

/**
 * Told by a TypingNotificator when to send or stop typing notifications, and when to clear the
 * remote party's typing indicator.
 */
public interface ITypingNotificator {

	public enum ETypingNotification {
		/** the user started typing */
		SendTyping,
		/** the user is still typing; the notification is sent again */
		StillTyping,
		/** the user stopped typing for a while */
		StopTyping,
		/** the remote party sent no typing notification for a while */
		ClearTyping
	}

	public void onNotifyEvent(ETypingNotification aNotification);
}
