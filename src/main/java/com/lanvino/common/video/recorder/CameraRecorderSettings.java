/*
 * Probes the cameras once per process and answers which preview sizes and frame rates each facing
 * supports. The first constructor call opens each camera in turn through CameraProxy and records
 * every supported preview size in a static table, with a fixed rate near 15 fps. It also fills two
 * preference lists that map CIF and QCIF requests onto real sizes; later constructions only log.
 * If a camera can't be opened or queried, the constructor throws CameraException and the class
 * stays uninitialised.
 */
package com.lanvino.common.video.recorder;

import android.hardware.Camera;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;
import java.util.List;

public class CameraRecorderSettings {
	private static final String LOG_TAG = "CameraRecorderSettings";
	
	/**
	 * One supported combination: a preview size, its rate in frames per second, and the
	 * Camera.CameraInfo facing constant.
	 */
	class CameraRecorderInfo {
		Size size;
		int frameRate;
		int facing;
	}
		
	private static final Size SIZE_176x144 = new Size(176, 144);
	private static final Size SIZE_320x240 = new Size(320, 240);
	private static final Size SIZE_352x288 = new Size(352, 288);
	private static final Size SIZE_480x320 = new Size(480, 320);
	private static final Size SIZE_640x480 = new Size(640, 480);	
	private static final Size SIZE_800x600 = new Size(800, 600);	
	private static List<CameraRecorderInfo> recorderSettingsList = new ArrayList<CameraRecorderInfo>();
	
	private static List<Size> sizeList = new ArrayList<Size>();	
	private static List<Size> nativeCifResizeList = new ArrayList<Size>();
	private static List<Size> nativeQcifResizeList= new ArrayList<Size>();
	private static final int defFrameRate = 15;
	private static boolean initialized = false;
	/**
	 * Facing of the camera probed next. With one camera, it ends up telling whether that camera is
	 * front-facing.
	 */
	private static boolean mFrontCamera = false; 
	
	public CameraRecorderSettings() throws CameraException
	{
		if (!initialized) 
		{
			List<int[]> fRatesDynamic;
			int numOfCameras = GetNumberOfSupportedCameras();

			Camera cam = null;
			// With several cameras, probing starts with the front one and alternates facing after
			// each pass. Otherwise Camera.open() is tried, which opens a back camera, and a null
			// result is taken to mean the single camera faces front.
			if (numOfCameras > 1)
			{
				mFrontCamera = true;
			}
			else
			{
				// A count of zero is raised to one so the probe loop still runs once.
				numOfCameras = 1;
				cam = Camera.open();
				if(cam==null)
				{
					mFrontCamera = true;
				}
				else
				{
					cam.release();
					cam=null;
					mFrontCamera = false;
				}
			}
			
			Log.d(LOG_TAG, "# of cameras = " + numOfCameras);
			sizeList.add(SIZE_176x144);
      		sizeList.add(SIZE_352x288);
      		sizeList.add(SIZE_640x480);
      		for (int i=0; i<numOfCameras; ++i)
      		{
      		  	try
        	  	{
        	  		   int defaultFps = defFrameRate;
        	  		   cam = CameraProxy.getInstance().openCamera(mFrontCamera);
					   if(cam == null)
					   {
						Log.d(LOG_TAG, "CameraRecorderSetting unable to retrieve camera");
						nativeCifResizeList.clear();
						throw new CameraException();
					   }
					   fRatesDynamic = cam.getParameters().getSupportedPreviewFpsRange();
					   // Ranges are in thousandths of a frame per second, so dividing by 1000
					   // gives fps, e.g. 15000 becomes 15.
					   if (fRatesDynamic != null)
					   {
						   //choose 15000
						   defaultFps = getFps(fRatesDynamic, 15000) / 1000;
					   }
					   List<Camera.Size> cameraSizesList = cam.getParameters().getSupportedPreviewSizes();
					   Log.d(LOG_TAG, "Adding the " + (mFrontCamera ? "Front" : "Back") + " camera settings");
					   for (Camera.Size s : cameraSizesList)
					   {
						   Log.d(LOG_TAG, "Available size =  " + s.width + " x " + s.height);
						   // For the front camera of the listed model, the scan stops at the first
						   // size narrower than 640. That size and every later one in the camera's
						   // list are left out.
						   if((Utils.getDevice().getModel() == Device.EModel.GoogleNexus7_2013) && mFrontCamera && (s.width < 640))
							   break;
						   CameraRecorderInfo cri = new CameraRecorderInfo();
						   cri.facing = mFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
						   cri.frameRate = defaultFps;
						   cri.size = new Size(s);
						   recorderSettingsList.add(cri);
					   }
        	  	}
        		catch(Exception e)
        		{
        			Log.e(LOG_TAG, e.toString());
        			// initialized stays false, so the next construction runs the whole probe
        			// again.
        			nativeCifResizeList.clear();
        			throw new CameraException();
        		}
        		finally
        		{
        			// Each camera is released before the next is opened, also after a failure.
        			if (cam != null)
        			{
        				cam.release();
        				cam = null;
        			}
        		}
            
				if(numOfCameras>1)
				{
					mFrontCamera = !mFrontCamera;
				}
			}
			// Sizes tried in this order by getBestMatchAvailable for a CIF (352x288) request.
			nativeCifResizeList.add(SIZE_640x480);
			nativeCifResizeList.add(SIZE_800x600);
			nativeCifResizeList.add(SIZE_480x320);
			nativeCifResizeList.add(SIZE_320x240);

			// Sizes tried in this order for a QCIF (176x144) request.
			nativeQcifResizeList.add(SIZE_320x240);
			nativeQcifResizeList.add(SIZE_640x480);
			nativeQcifResizeList.add(SIZE_800x600);
			
			initialized = true;
		}
		else
		{
			Log.i(LOG_TAG, "Already initialized");
		}
	}
	
	/**
	 * Picks the fixed range (min equals max) closest to desiredFps, but stops at the first
	 * variable range, so only a leading run of fixed ranges counts. For example,
	 * [15000,15000],[30000,30000] gives 15000. A list starting with [7500,30000], or an empty
	 * list, gives the default 15000.
	 */
	private int getFps(List<int[]> supportedFps, int desiredFps)
	{
		int fps = -1;
		int fpsdelta = Integer.MAX_VALUE;

		for (int[] range : supportedFps)
		{
			if (range[0] == range[1]) // Look only for fixed fps values
			{
				int delta = Math.abs(range[0] - desiredFps);
				if (delta < fpsdelta)
				{
					fpsdelta = delta;
					fps = range[0];
				}
			}
			else
				break;
		}

		if (fps == -1)
		{
			fps = 15000; //default
			Log.w(LOG_TAG, "Could not match desired fps!");
		}
		return fps;
	}
	
	/**
	 * Compares facing and size only; the frame rate argument is not compared.
	 */
	public boolean isExactMatchAvailable(int frameWidth, int frameHeight, int frameRate2, int facing)
	{
		boolean res = false;

		for (CameraRecorderInfo cri : recorderSettingsList) 
		{
			if ((cri.facing == facing) && (cri.size.width == frameWidth && cri.size.height == frameHeight))
			{
				Log.d(LOG_TAG, "Exact Match available");	     			
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Returns a new info object, or null when nothing fits, the request isn't handled, or an
	 * exception is caught.
	 */
	public CameraRecorderInfo getBestMatchAvailable(int frameWidth, int frameHeight, int frameRate, int facing, boolean isLandScape)
	{
		try 
		{
			Log.i(LOG_TAG, "getBestMatchAvailable " + frameWidth + " " + frameHeight);
			List<Size> sizesToUse = null;
			// In landscape the request is rotated. The first listed size of this facing wins if
			// its width exceeds the requested height and its height exceeds the requested width,
			// both strictly. For example, a 352x288 request needs width > 288 and height > 352, so
			// 640x480 qualifies.
			if (isLandScape)
			{
        		for (CameraRecorderInfo cri : recorderSettingsList) 
					if (cri.facing == facing)
        			{
					  Log.i(LOG_TAG, ("LS getBestMatchAvailable checking for " + frameWidth + " x " + frameHeight + " available " + cri.size.width + " x " + cri.size.height));
					  if ((cri.size.width > frameHeight) && (cri.size.height > frameWidth))
					  {
						CameraRecorderInfo returnVal = new CameraRecorderInfo();
						returnVal.size = new Size(cri.size.width, cri.size.height);
						returnVal.facing = facing;
						returnVal.frameRate = cri.frameRate;
						Log.i(LOG_TAG, "Best available size = " + cri.size.width + " x " + cri.size.height);
						return returnVal;
					  }

					}
			}
        		else
        		{
      				// Otherwise only CIF and QCIF requests are handled. The preference list is
      				// walked in order and the first size the camera lists for this facing is
      				// returned. For example, a CIF request on a camera offering 800x600 and
      				// 320x240 but not 640x480 gets 800x600.
      				if ((frameWidth == SIZE_352x288.width) && (frameHeight == SIZE_352x288.height))
      				{
      					sizesToUse = nativeCifResizeList;
      				}
        			else if((frameWidth == SIZE_176x144.width) && (frameHeight == SIZE_176x144.height))
        			{
        				sizesToUse = nativeQcifResizeList;
        			}
        			if (sizesToUse != null)
        			{
        				Log.i(LOG_TAG, "getBestMatchAvailable sizeto use = " + sizesToUse.size());
						for (Size desiredSize : sizesToUse)
						{
							for (CameraRecorderInfo cri : recorderSettingsList)
							{
								if (cri.facing == facing)
								{
									Log.i(LOG_TAG, "getBestMatchAvailable checking for " + desiredSize.width + " x " + desiredSize.height + " available " + cri.size.width + " x " + cri.size.height);
									if ((cri.size.width == desiredSize.width) && (cri.size.height == desiredSize.height))
									{
										CameraRecorderInfo returnVal = new CameraRecorderInfo();
										returnVal.size = new Size(desiredSize.width, desiredSize.height);
										returnVal.facing = facing;
										returnVal.frameRate = cri.frameRate;
										Log.i(LOG_TAG, "Best available size = " + desiredSize.width + " x " + desiredSize.height);
										return returnVal;
									}
								}
							}
						}
        			}
        		}
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "Best available size = NULL");
		return null;
	}
	
	public int GetNumberOfSupportedCameras()
	{
		return CameraProxy.getInstance().getNumberOfCameras();
	}
	
	/**
	 * True only with exactly one camera that the probe took to be front-facing; needs the
	 * constructor to have run.
	 */
	public boolean IsFrontCameraOnly()
	{
		return ((GetNumberOfSupportedCameras()==1) && (mFrontCamera));
	}
	
	/**
	 * Counterpart of IsFrontCameraOnly: one camera, taken to be back-facing.
	 */
	public boolean IsBackCameraOnly()
	{
		return ((GetNumberOfSupportedCameras()==1) && (!mFrontCamera));
	}
}
