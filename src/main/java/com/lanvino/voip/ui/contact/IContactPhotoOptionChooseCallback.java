/*
 * Receives the photo option the user picked, as a PhotoChooseType.
 */
package com.lanvino.voip.ui.contact;

interface IContactPhotoOptionChooseCallback {
    public void onContactPhotoOptionChoosen(PhotoChooseType aPhotoChooseType);
}
