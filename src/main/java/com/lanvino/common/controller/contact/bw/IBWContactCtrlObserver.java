package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks are delivered on the main thread after a reload.
 */
public interface IBWContactCtrlObserver extends IRealCtrlObserver {

	/**
	 * Notification fired when contact list is updated.
	 */
	void onContactListUpdated();
}
