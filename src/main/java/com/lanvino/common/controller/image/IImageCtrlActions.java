/*
 * Declares image operations for callers: temporary capture and crop Uris, their cleanup,
 * downscaling the captured photo, and circular crop or transparent-circle bitmaps.
 */
package com.lanvino.common.controller.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

public interface IImageCtrlActions  {
	Uri getImageCaptureUri();
	void setImageCaptureUri(Uri uri);
	
	public void clearResources();
	public void clearCropResources();

	Bitmap getSmallerImage(int imgSize);
	Bitmap cropToCircle(Bitmap bitmap);
	Bitmap getTransparentCircle(float circleSize, Resources.Theme theme);
	Uri getCropImageCaptureUri();
	
}
