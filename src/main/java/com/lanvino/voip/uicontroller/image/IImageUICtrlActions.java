package com.lanvino.voip.uicontroller.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;

public interface IImageUICtrlActions extends IUICtrlEvents{
	/** Images are handed over in activity results, so the UI controller stays idle. */
	enum EImageUIState implements IUIStateEnum {
		eIdle
	}


	/**
	 * In ImageUICtrl this is handed straight to the image controller.
	 */
	Bitmap cropToCircle(Bitmap b);

	Uri getImageCaptureUri();
	
	/**
	 * Receives activity results for the pick, capture and crop request codes used by ImageUICtrl.
	 */
	void respondToIntent(MainActivity mainActivity, int requestCode, int resultCode, Intent intent);
	
	Bitmap getTransparentCircle();
	
}
