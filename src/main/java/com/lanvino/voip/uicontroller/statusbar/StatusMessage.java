/*
 * A plain data holder for one status bar message, with public mutable text, title, category and
 * type. The constructors choose the defaults: empty text and title, the application name as title,
 * OTHER_CATEGORY and MSG_TYPE_STATUS. The full constructor stores its arguments as given,
 * including nulls.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.facebook.android.R;

public class StatusMessage {
	
	public enum EStatusMsgType {
		MSG_TYPE_ERROR,
		MSG_TYPE_URGENT,
		MSG_TYPE_STATUS
	}
	public String Message;
	public String Title;
	public EStatusMsgCategory Category;
	public EStatusMsgType Type;

	public enum EStatusMsgCategory {
		NETWORK_CATEGORY,
		LOGIN_CATEGORY,
		PHONE_CATEGORY,
		OTHER_CATEGORY, 
		SEND_LOG_CATEGORY;
	}
	
	/**
	 * An empty message: blank text and title, OTHER_CATEGORY, status type.
	 */
	public StatusMessage() {
		super();
		Message = "";
		Title = "";
		Category = EStatusMsgCategory.OTHER_CATEGORY;
		Type = EStatusMsgType.MSG_TYPE_STATUS;
	}
	public StatusMessage(String statusMsg, String title, EStatusMsgCategory category, EStatusMsgType msgType) {
		super();
		Message = statusMsg;
		Title = title;
		this.Category = category;
		Type = msgType;
	}

	/**
	 * A text-only message gets the application name as its title, OTHER_CATEGORY and the status
	 * type.
	 */
	public StatusMessage(String statusMsg) {
		super();
		Message = statusMsg;
		Title = Utils.getApplicationName();
		this.Category = EStatusMsgCategory.OTHER_CATEGORY;
		Type = EStatusMsgType.MSG_TYPE_STATUS;
	}

	/**
	 * Always an error message; a null key falls back to the localized unknown-error string, and
	 * the title is the application name.
	 */
	public StatusMessage(BriaError key, EStatusMsgCategory category) {
		super();
		if (key != null) {
			Message = key.getDescription();
		}
		else {
			Message = LocalString.getStr(R.string.tUnknownError);
		}
		Type = EStatusMsgType.MSG_TYPE_ERROR;
		Title = Utils.getApplicationName();
		this.Category = category;
	}
}
