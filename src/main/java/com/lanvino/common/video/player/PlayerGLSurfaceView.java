/*
 * Shows call video on a GL surface. At construction it picks an OpenGL ES 2.0 or 1.0 renderer,
 * tells the native layer which one, and draws only on demand. It hands the native layer a direct
 * YUV 4:2:0 frame buffer through setFramePtr, and each OnVideoFrameReady callback requests a
 * redraw. An optional RGBA buffer follows the stream state of an attached VideoFrameBuffer. Most
 * state is static and tied to the most recently built instance, which getInstance reuses for the
 * same Context.
 */
package com.lanvino.common.video.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.jni.VideoManager_swig;
import com.lanvino.common.suainterface.jni.vc_interface_swig;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class PlayerGLSurfaceView extends GLSurfaceView
implements SurfaceHolder.Callback, VideoFrameBuffer.IVideoFrameStreamObserver {

    // ----------------------------------------------
    // Constants
    // ----------------------------------------------

    private static final String LOG_TAG = "PlayerGLSurfaceView";

    // ----------------------------------------------
    // Members
    // ----------------------------------------------

    /** Count of video frames reported as ready */
    public static int curReceivedFrameCtr = 0;
    
    // GL20 support flag
    private static boolean mGL20SupportedFlag = false;

    /**
     * Last constructed view; it is static so native callbacks and the static getters reach it
     * without holding a reference, and each new construction replaces it.
     */
    private static PlayerGLSurfaceView mInstance;

    /**
     * Every OnVideoFrameReady sets it true and every setVideoFrameSize resets it to false, so it
     * tells whether a frame has arrived since the last size change.
     */
    public static boolean mVideoFlowStarted = false;

    // YUV 420 frame
    private static byte[] frameToRender = null;
    /**
     * Direct buffer shared with the native layer, sized for one frame of width*height*3/2 bytes.
     * frameToRender is a heap copy that getFrameToRender fills, and it is allocated only on the GL
     * 1.0 path.
     */
    private static ByteBuffer frameBuffer = null;
    // RGB frame
    private static ByteBuffer rgbFrameBuffer = null;

    // store video size
    public int receivedWidth  = -1;
    /**
     * Both are -1 only until the constructor's own setVideoFrameSize call.
     */
    public int receivedHeight = -1;
    
    private AbstractVideoRenderer mRenderer;

    private VideoFrameBuffer mVideoFrameBuffer = null;

    
    /**
     * Held weakly so this long-lived static view does not keep the listener alive.
     */
    private WeakReference<OnDoubleTapListener> mOnDoubleTapListener = null;
    
    // ----------------------------------------------
    // Constructors
    // ----------------------------------------------

    public PlayerGLSurfaceView(Context context, int frameWidth, int frameHeight, EVideoRenderingMode aMode) {
        super(context);

        if (detectOpenGLES20()) {
            // OpenGL 2.0 setup!
            VideoManager_swig.SetGl20Supported(1);
            // GLSurfaceView needs the client version set before setRenderer. The static flag set
            // below also makes setVideoFrameSize skip the heap frame copy.
            setEGLContextClientVersion(2);
            mRenderer = new Video20Renderer();
            mGL20SupportedFlag = true;
        } else {
            // Use OpenGL 1.0
            VideoManager_swig.SetGl20Supported(0);
            mRenderer = new Video10Renderer();
        }

        // mRenderer must already be assigned because the size is forwarded to it; the arguments go
        // height first, then width.
        setVideoFrameSize(frameHeight, frameWidth);
        setRenderer(mRenderer);
        // Frames are drawn only when requestRender is called, which OnVideoFrameReady does once
        // per frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mRenderer.setVideoRenderingMode(aMode);

        // Published and registered with the native layer last, after the renderer and buffers
        // exist.
        mInstance = this;
        VideoManager_swig.setClassReference(mInstance);
    }

    public static PlayerGLSurfaceView getInstance(Context context, int frameWidth, int frameHeight, EVideoRenderingMode aMode) {
        // Compares Context by identity: a view made for a different context is replaced, and its
        // constructor registers the new one with the native layer.
        if(mInstance == null || mInstance.getContext() != context) {
            mInstance = new PlayerGLSurfaceView(context, frameWidth, frameHeight, aMode);
        }
        else {
            // An existing view for the same context is reused and only resized. The mode argument
            // is ignored in that case.
            mInstance.setVideoFrameSize(frameHeight, frameWidth);
        }
        return mInstance;
    }

    private boolean detectOpenGLES20() {
        ActivityManager am =
            (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        Log.d(LOG_TAG, "OpenGL Ver: " + info.getGlEsVersion());
        // reqGlEsVersion holds the major version in the high 16 bits and the minor version in the
        // low 16, so 0x20000 is 2.0 and 0x30000 also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }

    // ----------------------------------------------
    // Called from native code
    // ----------------------------------------------
    public static void OnVideoFrameReady() {
        mVideoFlowStarted = true;
        curReceivedFrameCtr++;

        if(mInstance != null) {
          // requestRender may be called from any thread; the draw then runs on the GL thread.
          mInstance.requestRender();
        }
    }

    public static boolean IsVideoFlowStarted() {
        return mVideoFlowStarted;
    }

    public static VideoFrameBuffer getVideoFrameBuffer() {
        return mInstance!=null?mInstance.mVideoFrameBuffer:null;
    }

    public static ByteBuffer getFrameToRenderAsByteBuffer() {
        return frameBuffer;
    }
    
    public static ByteBuffer getRgbFrameToRenderAsByteBuffer() {
        return rgbFrameBuffer;
    }

    public static byte[] getFrameToRender() {

        // No frame buffer allocated
        if(frameBuffer == null) return null;

        ((java.nio.Buffer)frameBuffer).rewind();
        // Rewinding starts the copy at the frame's first byte, and get reads exactly
        // frameToRender.length bytes. Clear then resets position and limit for the next frame. The
        // calls go through Buffer so they bind to Buffer's own method signatures.
        frameBuffer.get(frameToRender);
        ((java.nio.Buffer)frameBuffer).clear();

        return frameToRender;
    }

    // ---------------------------------------------------------------------------
    // Sets video frame dimensions
    // ---------------------------------------------------------------------------
    public void setVideoFrameSize(int frameHeight, int frameWidth) {
       
        Log.d(LOG_TAG, "Received from native Width = " + frameWidth + ", Height = " + frameHeight);

        // New frame size - video flow starts over
        mVideoFlowStarted = false;

        // store video size
        receivedWidth  = frameWidth;
        receivedHeight = frameHeight;
        
        mRenderer.setVideoSize(frameWidth, frameHeight);
        
        // YUV 4:2:0 is one full-size luma plane plus two quarter-size chroma planes, so 640x480
        // gives 307200 + 2*76800 = 460800 bytes.
        final int vSize = frameWidth*frameHeight*3/2;       
     
        // If the size changed
        if (frameToRender != null && frameToRender.length != vSize) {
            // then drop the old frame
            frameToRender = null;
        }
        
        // Allocate new
        if (!mGL20SupportedFlag && frameToRender == null) {
            // Only the GL 1.0 path keeps a heap copy, and it is reallocated only when the length
            // check above dropped a wrongly sized one.
            frameToRender = new byte[vSize];
        }

        //Allocate new native frame buffer
        if (frameBuffer == null || frameBuffer.capacity() != vSize) {
            frameBuffer = null; // Help garbage collector
            // Kept when its capacity already matches, so repeated calls with the same size reuse
            // the same buffer.
            frameBuffer = ByteBuffer.allocateDirect(vSize);
        }
        // The buffer is handed to the native layer on every call, even when it was reused.
        if (frameBuffer != null) {
            // Tell the underlying video dispatcher.
            vc_interface_swig.setFramePtr(frameBuffer, vSize);
        }
        
        // Runs last so the RGBA buffer also follows the new dimensions.
        updateRgbVideoFrameSize(frameHeight, frameWidth);
    }
    
    public void updateRgbVideoFrameSize(int frameHeight, int frameWidth) {
        // Reads the attached buffer's current stream state; with no VideoFrameBuffer attached, or
        // its stream stopped, the RGBA buffer is dropped.
        if (mVideoFrameBuffer!=null && mVideoFrameBuffer.getStreamStarted()) {
            // Four bytes per pixel: 640x480 gives 1,228,800 bytes.
            final int rgbSize = frameWidth*frameHeight*4;

            //Allocate new native frame buffer
            if (rgbFrameBuffer == null || rgbFrameBuffer.capacity() != rgbSize) {
                rgbFrameBuffer = null; // Help garbage collector
                rgbFrameBuffer = ByteBuffer.allocateDirect(rgbSize);
                // Unlike the YUV buffer, the RGBA buffer is handed to the native layer only when a
                // new one is allocated.
                vc_interface_swig.setRgbFramePtr(rgbFrameBuffer, rgbSize);
            }
        } else {
            rgbFrameBuffer = null; // Help garbage collector
            // The reference is dropped and the native layer is told to stop using the RGBA buffer.
            vc_interface_swig.unsetRgbFramePtr();
        }
    }

    public void setLocalOrientation(CallData.EOrientation orient) {
        mRenderer.setLocalOrientation(orient);
    }

    public void setRemoteRotation(CallData.ERotation rotation) {
        mRenderer.setRemoteRotation(rotation);
    }

    public CallData.EOrientation getLocalOrientation() {
        return mRenderer.getLocalOrientation();
    }

    public CallData.ERotation getRemoteRotation() {
        return mRenderer.getRemoteRotation();
    }
    
    public void setVideoFrameBuffer(VideoFrameBuffer aVideoFrameBuffer) {
        // Detaches first so the old buffer stops calling back into this view.
        if (mVideoFrameBuffer!=null ) {
            mVideoFrameBuffer.setStreamObserver(null);
        }
        
        mVideoFrameBuffer = aVideoFrameBuffer;
        if (mVideoFrameBuffer!=null) {
            // Attaching does not resize the RGBA buffer by itself; that waits for the next
            // onStreamStarted or setVideoFrameSize.
            mVideoFrameBuffer.setStreamObserver(this);
        }
    }
     
    // ---------------------------------------------------------------------------
    // Called from SurfaceHolder.Callback insterface
    // ---------------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        Log.d(LOG_TAG, "surfaceCreated");
    }

    // ---------------------------------------------------------------------------
    // Called from SurfaceHolder.Callback insterface
    // ---------------------------------------------------------------------------
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    // ---------------------------------------------------------------------------
    // Width of the received video frame
    // ---------------------------------------------------------------------------
    public int getRenderWidth () {
        return receivedWidth;
    }
    
    // ---------------------------------------------------------------------------
    // Height of the received video frame
    // ---------------------------------------------------------------------------
    public int getRenderHeight () {
        return receivedHeight;
    }
    
    // ---------------------------------------------------------------------------
    // For double tap listening
    // ---------------------------------------------------------------------------
    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mOnDoubleTapListener = new WeakReference<OnDoubleTapListener>(listener); 
    }
    
    // ---------------------------------------------------------------------------
    // Gesture Detector - catches double tap
    // ---------------------------------------------------------------------------
    private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        // Resolves the weak listener at tap time; if none was set or it has been collected, the
        // tap is not consumed.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            OnDoubleTapListener listener = mOnDoubleTapListener != null ? mOnDoubleTapListener.get() : null;
            return listener != null ? listener.onDoubleTap(PlayerGLSurfaceView.this) : false;
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A consumed gesture ends handling here; any other event gets the default GLSurfaceView
        // handling.
        if(mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    // ---------------------------------------------------------------------------
    // Stream state changed - update the RGB frame buffer
    // ---------------------------------------------------------------------------
    @Override
    public void onStreamStarted(boolean aStarted) {
        // The flag argument is ignored: updateRgbVideoFrameSize re-reads the stream state itself
        // and uses the last received dimensions.
        updateRgbVideoFrameSize(receivedHeight, receivedWidth);
    }
    
    // ---------------------------------------------------------------------------
    // Listener to detect double tap
    // ---------------------------------------------------------------------------
    public interface OnDoubleTapListener
    {
        /**
         * The return value becomes the gesture detector's result, so true marks the double tap as
         * consumed.
         */
        boolean onDoubleTap(View arg0);                
    }   
}
