/*
 * Commands and queries the UI uses on the Facebook controller: request methods start asynchronous
 * fetches, and the matching get methods return what those fetches cached.
 */
package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.Session;

import java.util.List;

public interface IFacebookCtrlActions
{
	void doLogout();
	
	void doLogin(Activity activity);
	
	boolean isFacebookAppInstalled(Context ctx);
	
	boolean isLoggedIn();
	
	Session getSession();
	
	void requestLastFriendStatus(String friendId);
	
	void requestFriendsStatuses(String friendId, int howMany);

	FacebookStatus getLastFriendStatus(String friendId);
	
	List<FacebookStatus> getFriendsStatuses(String friendId);
	
	/**
	 * The picture arrives later; read it with getFriendProfilePicture after the picture event
	 * fires.
	 */
	void requestFriendProfilePicture(String friendId);

	Bitmap getFriendProfilePicture(String friendId);
	
	void clearMemory();
	
	void createPublishDialog(Activity activity);
}
