/*
 * Declares the Facebook operations UI code can call: session control, app detection, and
 * per-account friend status and picture lookups.
 */
package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IFacebookUiCtrlEvents extends IUICtrlEvents
{
	/** The login state is read with isLoggedIn, so the UI controller stays idle. */
	enum EFacebookUiState implements IUIStateEnum {
		eIdle
	}

	void clearMemory();
	boolean isLoggedIn();
	boolean isFacebookAppInstalled(Context aContex);
	void doLogout();
	void doLogin(Activity activity);
	/**
	 * Pairs with getLastFriendStatus, and both take the same account name.
	 */
	void requestLastStatus(String aAccountName);
	FacebookStatus getLastFriendStatus(final String aAccountName);
	/**
	 * Pairs with getFriendProfilePicture for the same account name.
	 */
	void requestFriendProfilePicture(String aAccountName);
	Bitmap getFriendProfilePicture(String aAccountName);
}
