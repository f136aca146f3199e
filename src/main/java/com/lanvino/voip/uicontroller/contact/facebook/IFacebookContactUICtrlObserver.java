/*
 * Receives a notice each time the Facebook friend list changes.
 */
package com.lanvino.voip.uicontroller.contact.facebook;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IFacebookContactUICtrlObserver extends IUICtrlObserver {
	
	public void onFacebookFriendListChanged();

}
