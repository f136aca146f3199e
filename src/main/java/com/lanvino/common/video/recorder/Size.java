package com.lanvino.common.video.recorder;

import android.hardware.Camera;

/**
 * A capture size (width x height) that, unlike Camera.Size, can be made without an open camera.
 */
public class Size {

	public int width;
	public int height;

	public Size(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * The width and height are copied, so this Size stays usable after the camera is released.
	 */
	public Size(Camera.Size cameraSize) {
		this(cameraSize.width, cameraSize.height);
	}
}
