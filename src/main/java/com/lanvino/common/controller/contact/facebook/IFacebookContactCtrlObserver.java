/*
 * Observer callback fired after the friend list or the friends' avatars change.
 */
package com.lanvino.common.controller.contact.facebook;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IFacebookContactCtrlObserver extends IRealCtrlObserver {
    void onFacebookFriendListChanged();
}
