/*
 * Callbacks for changes to the friends and directory lists, and for showing a titled message.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IGenbandContactCtrlObserver extends IRealCtrlObserver {
	
	void onFriendsContactListUpdated();
	void onDirectoryContactListUpdated();
	void onDisplayMessage(String errorTitle, String errorMessage);

}
