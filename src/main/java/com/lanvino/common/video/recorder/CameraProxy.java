/*
 * Picks, once per process, a camera back end by platform level and hides the differences between
 * the two Camera APIs. getInstance lazily builds one shared proxy. Devices below Gingerbread get
 * the single-camera variant. Later ones get the variant that selects a camera by facing and feeds
 * preview frames through a pool of reusable buffers. Callers open a camera through the proxy,
 * register a preview callback with setCallback, and hand each finished frame back with
 * onFrameArrived so its buffer can be reused.
 */
package com.lanvino.common.video.recorder;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

public abstract class CameraProxy {
	private static CameraProxy PROXY = null;
	/**
	 * Angle passed to setDisplayOrientation on tablets by the Gingerbread variant. When the flag
	 * below is set, CameraRecorder reopens the camera so a new angle takes effect.
	 */
	protected int mDisplayOrientationDeg = 0;
	protected boolean mDisplayOrientationChanged = false;
	
	public boolean getDisplayOrientChaged()
	{
		return mDisplayOrientationChanged;
	}
	
	public void resetDisplayOrientationChanged()
	{
		mDisplayOrientationChanged = false;
	}
	
	/**
	 * The instance is created on the first call and kept in PROXY, so later calls return the same
	 * object.
	 */
	public static CameraProxy getInstance() {
		if (PROXY == null) {
			int curApiVersion = Build.VERSION.SDK_INT;

			if (curApiVersion < Build.VERSION_CODES.GINGERBREAD) {
				PROXY = new EclairCameraProxy(); 
			} else {
				PROXY = new GingerbreadCameraProxy(); 
			}
		}

		return PROXY;
	}
	
	/**
	 * Private, so the only subclasses are the two nested ones that getInstance builds.
	 */
	private  CameraProxy(){}


	public abstract Camera openCamera(boolean front);
	public abstract void onFrameArrived(Camera cam, byte[] encodedFrame);
	public abstract int getPreviewFormat();
	public abstract void setCallback(Camera cam, Camera.PreviewCallback cb);
	public abstract int getNumberOfCameras();

	private static class GingerbreadCameraProxy extends CameraProxy
	{
		@Override
		public Camera openCamera(boolean front) 
		{	
			Camera cam = null;
			try 
			{
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

				int camId = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;				

				int numberOfCameras = Camera.getNumberOfCameras();
				// The loop stops at the first match, so if several cameras share the facing, the
				// first one is opened.
				for (int i = 0; i < numberOfCameras; i++) 
				{
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == camId)
					{
						cam = Camera.open(i);
						break;
					}
				}
				// No camera has the requested facing, so fall back to Camera.open(), which opens
				// the first back-facing camera.
				if (cam == null) 
				{
					cam = Camera.open();
				}
				// Phones get a fixed portrait rotation of 90 degrees, or 270 for the front camera
				// of the listed model. Tablets use the stored angle.
				if (Utils.isTabletApp())
					cam.setDisplayOrientation(mDisplayOrientationDeg);
				else if ( (Utils.getDevice().getModel() == Device.EModel.GoogleNexus6) && front )
					cam.setDisplayOrientation(270);
				else
					cam.setDisplayOrientation(90);
			}
			catch (Exception e)
			{
				// Any failure ends here and the method returns null, which callers check. This
				// includes a null camera from Camera.open() failing on setDisplayOrientation.
				Log.d("CameraProxy", "openCamera2 - " + e);
				cam = null;
			}
			return cam;
		}

		@Override
		public int getPreviewFormat() {
			return ImageFormat.NV21;
		}

		@Override
		public void onFrameArrived(Camera cam, byte[] encodedFrame) {
			// Puts the frame's buffer back in the camera's queue. With
			// setPreviewCallbackWithBuffer, frames are only delivered while queued buffers exist,
			// so a buffer not returned here leaves the pool.
			if (null != cam && encodedFrame != null)
			{
				cam.addCallbackBuffer(encodedFrame);
			}
		}			

		public void setCallback(Camera cam, Camera.PreviewCallback cb)
		{
			if (cam != null)
			{
				// Passing null detaches the callback, and no buffers are allocated.
				cam.setPreviewCallbackWithBuffer(cb);
				if (null != cb)
				{
					Camera.Parameters params = cam.getParameters();
					Camera.Size vs = params.getPreviewSize();
					int bytesPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
					// The size comes from the current preview size and format. For example,
					// 640x480 in NV21 (12 bits per pixel) gives 640*480*12/8 = 460800 bytes. This
					// must run after the preview size is set, or the buffers are sized for the old
					// size.
					int bytesPerFrame = vs.width * vs.height * bytesPerPixel / 8;
					// Five buffers circulate, the same count as the frame queue in CameraRecorder.
					for (int i = 0; i < 5; i++)
					{
						cam.addCallbackBuffer(new byte[bytesPerFrame]);
					}	
				}
			}
		}
		public int getNumberOfCameras()
		{								
			return Camera.getNumberOfCameras();
		}		
	}

	private static class EclairCameraProxy extends CameraProxy {
		@Override
		public Camera openCamera(boolean front) 
		{
			Camera cam = null;
			try 
			{
				// Only one camera is reachable here. Front is chosen by setting a raw "camera-id"
				// parameter and a 270-degree rotation on the opened camera, not by index.
				cam = Camera.open();
				if (front)
				{
					Camera.Parameters param = cam.getParameters();
					param.set("camera-id", 2);
					param.setRotation(270);
					cam.setParameters(param);
				}
			}
			catch (Exception e)
			{
				Log.d("CameraProxy", "openCamera1 - " + e);
				cam = null;
			}
			return cam;
		}

		@Override
		public int getPreviewFormat() {
			return ImageFormat.NV21;
		}

		@Override
		public void onFrameArrived(Camera cam, byte[] data) {}		

		public void setCallback(Camera cam, Camera.PreviewCallback cb)
		{
			if (cam != null)
			{
				cam.setPreviewCallback(cb);				
			}
		}

		@Override
		public int getNumberOfCameras() {
			// Reports a single camera whatever the hardware.
			return 1;
		}			
	}
}
