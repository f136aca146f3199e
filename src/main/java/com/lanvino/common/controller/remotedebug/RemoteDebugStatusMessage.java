package com.lanvino.common.controller.remotedebug;

/**
 * State of the remote debug session, shown to the user: the text, what kind of message it is, and
 * whether the "session active" notification is to be shown.
 */
public class RemoteDebugStatusMessage {

	public enum ECategory {
		REMOTE_DEBUG,
		PHONE
	}

	public enum EType {
		INFO,
		WARNING,
		ERROR
	}

	private final String title;
	private final String message;
	private final ECategory category;
	private final EType type;
	private final boolean notifBar;

	/**
	 * A session status: shown in the help desk dialog, with the notification on while connected.
	 */
	public RemoteDebugStatusMessage(String message, boolean notifBar) {
		// The short form has no title and is always an INFO message in the REMOTE_DEBUG category.
		this("", message, ECategory.REMOTE_DEBUG, EType.INFO, notifBar);
	}

	/**
	 * Warnings, errors and PHONE messages need this full form.
	 */
	public RemoteDebugStatusMessage(String title, String message, ECategory category, EType type, boolean notifBar) {
		this.title = title;
		this.message = message;
		this.category = category;
		this.type = type;
		this.notifBar = notifBar;
	}

	public String getTitle() { return title; }
	public String getMessage() { return message; }
	public ECategory getCategory() { return category; }
	public EType getType() { return type; }
	public boolean getNotifBar() { return notifBar; }
}
