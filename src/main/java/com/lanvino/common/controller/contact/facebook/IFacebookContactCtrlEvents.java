/*
 * Read access for observers: friends filtered by name prefix, stored avatars by uid, and whether
 * Facebook was used.
 */
package com.lanvino.common.controller.contact.facebook;

import android.graphics.Bitmap;

import java.util.Map;

public interface IFacebookContactCtrlEvents {
    Map<String, FacebookContactDataObject> getFilteredFbFriends(String aFilterString);
    Bitmap getFacebookAvatarByUid(String aUid);
    boolean wasFacebookUsed();
}
