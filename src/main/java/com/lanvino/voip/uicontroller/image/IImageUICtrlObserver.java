/*
 * Receives the contact image bitmap that ImageUICtrl delivers once an image request finishes.
 */
package com.lanvino.voip.uicontroller.image;

import android.graphics.Bitmap;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IImageUICtrlObserver extends IUICtrlObserver {

	void onContactImageSelected(Bitmap lastContactImage);

}
