/*
 * Lists the Facebook contact queries a view may make (friends filtered by a string, avatar by uid,
 * whether Facebook was used) and the screen states.
 */
package com.lanvino.voip.uicontroller.contact.facebook;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.Map;

public interface IFacebookContactUICtrlEvents extends IUICtrlEvents {

	/**
	 * The implementation names this parameter filter and forwards it without change.
	 */
	public Map<String, FacebookContactDataObject> getFilteredFbFriends(String name);
	
	public Bitmap getFacebookAvatarByUid(String uid);
	
	public boolean wasFacebookUsed();
	
	public enum EFacebookContactUIState implements IUIStateEnum {
		eDefault,
		eMainScreen,
		eDetailedScreen
	}
}
