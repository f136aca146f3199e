/*
 * Runs the camera preview and passes its frames to native code at a limited rate. prepareRecorder
 * opens the shared camera and starts a capturing thread. Once a surface is given through
 * setHolder, StartRecording sets size, rate and format, registers this object as the preview
 * callback and starts the preview. onPreviewFrame pushes frames into a five-slot queue; the
 * capturing thread polls it, forwards frames through onVideoFrameArrived and returns each buffer
 * to the camera. The camera, holder, queue and surface flag are static, so all instances share
 * them.
 */
package com.lanvino.common.video.recorder;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraRecorder extends Thread implements Camera.PreviewCallback
{
	private static final String LOG_TAG = "CameraRecorder";
	private static final int MAX_FRAMES_IN_CAP_QUEUE = 5;
	/**
	 * Set only by setHolder. While false, doStartRecording reports success without starting the
	 * preview.
	 */
	static boolean isSurfaceReady;
	private static SurfaceHolder mPreviewSHolder;
	private static Camera mCamera;
	/**
	 * True from a successful prepareRecorder until releaseRecorder. The capturing thread loops
	 * while it stays true.
	 */
	boolean isRecorderStarted;
	/**
	 * True while the preview runs and frames are being queued.
	 */
	boolean isRecorderRecording;

	int width;
	int height;
	int frameRate;
	boolean front = true;
	
	/**
	 * Milliseconds used by the capturing thread to space out frames sent to native code.
	 * currentTime is written from the preview callback.
	 */
	private long lastCaptureTime = 0;
	private long currentTime = 0;
	
	/**
	 * Hands preview buffers from onPreviewFrame to the capturing thread. At most five frames wait;
	 * the rest go straight back to the camera.
	 */
	static BlockingQueue<byte[]> mFrameQueue = new ArrayBlockingQueue<byte[]>(MAX_FRAMES_IN_CAP_QUEUE);
	
	public static int getNumberOfCameras()
	{
		return CameraProxy.getInstance().getNumberOfCameras();
	}
	
	public static Surface getPreviewSurface() {
		if (mPreviewSHolder == null) {
			return null;
		} else {
			return mPreviewSHolder.getSurface();
		}
	}
	
	/**
	 * Sends the whole buffer to native code, so buffer must not be null.
	 */
	public void doSendFrameToNative(byte[] buffer) 
	{
		onVideoFrameArrived(buffer, buffer.length);
	}	
	
	/**
	 * If already started, it only stores the facing for a later reopen and returns true. It
	 * returns false when recording without being started, or when no camera opens. An already-open
	 * camera is reused, so facing only matters while mCamera is null.
	 */
	public boolean prepareRecorder(boolean front)
	{
		Log.d(LOG_TAG, "Prepare Recorder");
		this.front = front;
		boolean success = true;
		if (!isRecorderStarted)
		{
			if (isRecorderRecording)
			{
				success = false;
			}
			else
			{
				if (mCamera == null)
					mCamera = CameraProxy.getInstance().openCamera(front);
				if (mCamera == null) 
				{
					success = false;
				}
				else 
				{
					isRecorderStarted = true;
					CreateCapturingThread();
				}
			}
		}
		return success;
	}
	
	public void releaseRecorder()
	{
		Log.d(LOG_TAG, "Release recorder");
		// Recording is stopped first so the preview and callback are torn down before the camera
		// is released.
		if (isRecorderRecording)
		{	
			StopRecording();
		}
		if (isRecorderStarted)
		{
			// Clearing this flag makes the capturing thread leave its loop within one 50 ms poll.
			isRecorderStarted = false;
			if (null != mCamera)
			{
				try 
				{
					mCamera.stopPreview();		            		            
					// The callback is removed before release, so no frame arrives for a released
					// camera.
					CameraProxy.getInstance().setCallback(mCamera, null);
					mCamera.setPreviewDisplay(null);    
				} 
				catch (IOException e) 
				{
					Log.e(LOG_TAG, e.toString());
				}

				// Runs even if detaching the surface threw.
				mCamera.release();
				mCamera = null;
			}
		}
	}	
	
	public boolean StartRecording(int width, int height, int frameRate)
	{
		Log.d(LOG_TAG, "Start Recording "+width+" x "+height);
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		// When the display orientation is flagged as changed, the camera is closed and reopened so
		// openCamera applies the new angle before the preview is set up.
		if (CameraProxy.getInstance().getDisplayOrientChaged())
		{
			releaseRecorder();
			prepareRecorder(front);
			CameraProxy.getInstance().resetDisplayOrientationChanged();
		}
		return doStartRecording();
	}	
	
	public synchronized boolean StopRecording()
   	{
   		// Returns false only if detaching the preview display throws. The camera stays open for a
   		// later StartRecording.
   		boolean res = true;
		Log.d(LOG_TAG, "Stop Recording");
        if (isRecorderRecording)
		{
        	try 
        	{
        		// Cleared before the queue is emptied so onPreviewFrame stops adding frames while
        		// it drains.
        		isRecorderRecording = false;
				clearFrameQueue();
        		mCamera.stopPreview();
        		CameraProxy.getInstance().setCallback(mCamera, null);
	            mCamera.setPreviewDisplay(null);        		            
			} 
        	catch (IOException e) 
        	{
        		Log.e(LOG_TAG, e.toString());
        		res = false;
			}
		}
		return res;
   	}
	
	/**
	 * Returns true when the preview starts, is already running, or the surface isn't ready yet
	 * (nothing is started then). Returns false when there is no camera, the recorder isn't
	 * prepared, or setup throws.
	 */
	private boolean doStartRecording()
	{
		boolean res = false;
		Log.d(LOG_TAG, "try Start recorder");
		if (mCamera == null)
		{
			Log.d(LOG_TAG, "try Start recorder mCamera == null");
		}
		else
		{
			Log.d(LOG_TAG, "try Start recorder isRecorderStarted = "+isRecorderStarted+" isRecorderRecording = "+isRecorderRecording+" isSurfaceReady = "+isSurfaceReady+" mPreviewSHolder " + mPreviewSHolder);

			if (isRecorderStarted)
			{
				if (!isSurfaceReady)
				{
					res = true;
				}
				else
				{
					if (isRecorderRecording)
					{
						res = true;
					}
					else
					{
						// Zeroing both lets the first frame after a start pass the spacing check
						// in the capturing thread.
						lastCaptureTime = 0;
						currentTime = 0;
						try
						{	
							mCamera.setPreviewDisplay(mPreviewSHolder);

							Camera.Parameters p = mCamera.getParameters();

							p.setPreviewSize(width, height);
							Log.d(LOG_TAG, "Preview set to " + width + " x " + height + ", fps = " + frameRate);

							p.setPreviewFrameRate(frameRate);
							p.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());

							// Switches to continuous video focus only when the camera lists it as
							// supported.
							if (p.getFocusMode() != Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO && p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
								p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

							mCamera.setParameters(p);
							
							// The callback and, on the buffered path, its buffers for the size
							// just set are installed before startPreview. The queue is cleared so
							// no frame of an earlier size reaches native code.
							CameraProxy.getInstance().setCallback(mCamera, this);
							clearFrameQueue();
							// The video layer learns the capture size and rate before frames
							// start.
							VideoManager.getInstance().setCaptureDeviceParams(width, height, frameRate);
							mCamera.getParameters();
							mCamera.startPreview();
						}
				        catch(Exception e)
				        {
				        	// isRecorderRecording stays false and false is returned.
				        	Log.i(LOG_TAG, "tryStartRecording Error " + e.toString());
							return res;
				        }
				        
	        			isRecorderRecording = true;
	        			res = true;
					}
				}
			}			
		}
		return res;
	}
	
	/**
	 * Restarts a running recording with the same size and rate so the preview is set up again.
	 * Does nothing while not recording.
	 */
	public void setRotation(int rotation)
	{
		if ((mCamera != null) && isRecorderRecording)
		{
			int nw = width;
			int nh = height;
			int frate = frameRate;
			StopRecording();
			StartRecording(nw, nh, frate);
		}
	}

    /**
     * Implemented in a native library. onVideoFrameArrived receives each forwarded frame with its
     * length, and surfaceAvailable hears of every surface change made by setHolder.
     */
    public static native void setCameraRecorderClassReference();
    private native void onVideoFrameArrived(byte[] encodedFrame, int encodedFrameLen);
    public static native void surfaceAvailable(boolean surf);
    private native void registerVidThread();
    public static native void setUseFrontCameraByDefault(boolean set);
    
    /**
     * Ignores calls that leave the holder unchanged, including null when none is set. Otherwise it
     * stores the holder, marks the surface ready or not and notifies native code. Apart from the
     * model case below, it never starts or stops the preview.
     */
    public static void setHolder(SurfaceHolder holder)
    {
    	if ((holder != null) || (mPreviewSHolder != null))
    	{
			if (holder != mPreviewSHolder)
			{
				// On Nexus 7 (2013), stop the preview when the surface is removed
				if ( (holder == null) && (mPreviewSHolder != null)
						&& (mCamera != null)
						&& (Utils.getDevice().getModel() == Device.EModel.GoogleNexus7_2013)
						)
				{
					CameraProxy.getInstance().setCallback(mCamera, null);
					mCamera.stopPreview();
				}
				
				mPreviewSHolder = holder;
				isSurfaceReady = (holder != null);
				surfaceAvailable((holder != null));
			}
		}
    }
    
    public static SurfaceHolder getHolder()
    {
    	return mPreviewSHolder;
    }
    
	/**
	 * Errors are logged and swallowed, so starting or stopping never fails because of the queue.
	 */
	public void clearFrameQueue()
	{
		try
		{
			mFrameQueue.clear();
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Unable to clear the frame queue");
		}
	}
	
	@Override
	public void onPreviewFrame(byte[] frame, Camera cam) 
	{
		if (frame != null )
		{
			// Stamped for every frame, queued or not, so the capturing thread spaces frames by the
			// arrival time of the latest one.
			currentTime = System.currentTimeMillis();
			// A frame that isn't queued is handed back at once, so the buffered path keeps its
			// pool full.
			if (isRecorderRecording &&  mFrameQueue.remainingCapacity() != 0)
			{
				try
				{
					mFrameQueue.add(frame);
				}
				catch (IllegalStateException e)
				{
					Log.d(LOG_TAG, "warning! Capturing queue is full. Skip frame");
					// If add fails, the buffer is returned rather than lost from the pool.
					CameraProxy.getInstance().onFrameArrived(mCamera, frame);
				}
			}
			else
			{
				CameraProxy.getInstance().onFrameArrived(mCamera, frame);
			}
		}
	}
	
	private void CreateCapturingThread()
	{
		new Thread() 
  	  	{
  	  		public void run() 
  	  		{
  	  			byte[] frame = null;
  	  			// Called on the new thread before it forwards its first frame.
  	  			registerVidThread();
  	  		    while (isRecorderStarted)
  	  		    {
  	  		    	try 
  	  				{  	  		    			
  	  					// The 50 ms timeout lets the loop re-check isRecorderStarted even when no
  	  					// frames arrive.
  	  					frame = mFrameQueue.poll(50, TimeUnit.MILLISECONDS);				
  	  					if (frame != null)
  	  					{
  	  						// Forwards a frame only when more than 30 ms passed since the last
  	  						// forwarded one. For example, with the last sent at 1000 ms, a frame
  	  						// stamped 1020 is skipped and one at 1040 is sent, so at most about 33
  	  						// frames a second reach native code.
  	  						if ((currentTime != lastCaptureTime) && ((currentTime - lastCaptureTime) > 30) )
							{
								lastCaptureTime = currentTime;
  	  							doSendFrameToNative(frame);  					
							}
  	  						// Returned after forwarding, because once back in the camera's queue
  	  						// the buffer may be overwritten by the next frame.
  	  						CameraProxy.getInstance().onFrameArrived(mCamera, frame);
  	  					}
  				   	} 
  				   	catch (InterruptedException e) 
  				   	{
  				   		// The interrupt is logged and the loop carries on while the recorder is
  				   		// started.
  				   		Log.e(LOG_TAG, "Capturing thread: Error in blocking queue");
  				   		e.printStackTrace();
  				   	}
  	  		    }
  	  		 Log.d(LOG_TAG, "Capturing thread: finished");
  	  		}
  	  	}.start();
  	  Log.d(LOG_TAG, "Capturing thread: started");		
	}
}
