package com.lanvino.voip.uicontroller.facebook;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Callbacks the Facebook UI controller passes on to UI observers. A friend-status delivery notice
 * is not among them.
 */
public interface IFacebookUiCtrlObserver extends IUICtrlObserver{
    /**
     * Notification about facebook login state change
     */
    public void onFacebookLoginStateChanged();

    /**
     * Notification about last friends status change
     */
    public void onFacebookFriendStatusChanged();
    
    /**
     * Notification that there is new friend's profile picture available 
     */
    public void onFacebookFriendPictureChanged();
    
    /**
     * Notification that requested publish action has been completed 
     * (with success or failure).
     * @param value
     */
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState value);
}
