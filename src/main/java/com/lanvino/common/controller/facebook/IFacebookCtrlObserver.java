/*
 * Callbacks the Facebook controller fires after a login change, a finished status or picture
 * fetch, and a closed publish dialog.
 */
package com.lanvino.common.controller.facebook;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IFacebookCtrlObserver extends IRealCtrlObserver
{
	void onFacebookLoginStateChanged();
	
	void onFacebookFriendStatusChanged();
	
	void onFacebookFriendStatusesDelivered();
	
	void onFacebookFriendPictureChanged();
	
	void onFacebookPublishCompleted(FacebookController.FacebookPublishState state);
}
