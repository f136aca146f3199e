/*
 * Base for the GL renderers: it keeps the frame dimensions, a square power-of-two texture size
 * derived from them, an optional direct RGBA pixel buffer, the local orientation, the remote
 * rotation and the rendering mode. setVideoSize derives the ratio, the texture side and the buffer
 * from the frame size. The orientation and rotation setters raise a shared changed flag.
 * Subclasses read it through getOrientationChanged and lower it with setOrientationChanged(false)
 * once they have acted on it.
 */
package com.lanvino.common.video.player;

import android.opengl.GLSurfaceView;

import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.suainterface.CallData;

import java.nio.ByteBuffer;

public abstract class AbstractVideoRenderer implements GLSurfaceView.Renderer {

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------

    // Cropped frame ratio
    protected float mFrameRatio = 0;

    // Actual size of a texture element to be drawn (OpenGL limitation)
    protected int mTexW = 256;
    /**
     * Both start at 256 and setVideoSize always assigns them the same value, so the texture stays
     * square.
     */
    protected int mTexH = 256;

    // Frame format
    protected int mVideoWidth;
    protected int mVideoHeight;

    // RGBA pixel memory. Allocated only when OpenGL 2.0 is not supported
    protected ByteBuffer mPixelBuffer;

    // ---------------------------------------------------------------
    // OpenGL Version
    // ---------------------------------------------------------------

    private boolean mGL20SupportedFlag = false;

    // ---------------------------------------------------------------
    // Rotation and Orientation
    // ---------------------------------------------------------------

    private CallData.EOrientation localOrientation = CallData.EOrientation.Portariat;
    private CallData.ERotation remoteRotation = CallData.ERotation.Zero;
    /**
     * Raised only when a setter receives a value different from the stored one; nothing in this
     * class lowers it, so it stays raised until a subclass calls setOrientationChanged(false).
     */
    private boolean orientationChanged = false;

    private EVideoRenderingMode mVideoRenderingMode = EVideoRenderingMode.Custom;

    // ---------------------------------------------------------------
    // OpenGL Version
    // ---------------------------------------------------------------

    public void onGL20Supported(boolean aVal) {
        // Takes effect only for later setVideoSize calls, because setVideoSize reads this flag to
        // decide whether to allocate mPixelBuffer.
        mGL20SupportedFlag = aVal;
    }

    // ---------------------------------------------------------------
    // Sets video frame size and ratio.
    // ---------------------------------------------------------------
    public void setVideoSize(final int width, final int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Float division, height over width: a 640x480 frame gives 0.75, while a zero width gives
        // infinity or NaN rather than an exception.
        mFrameRatio = (float) mVideoHeight / (float) mVideoWidth;

        // Texture is square with a power of 2 side
        // greater than the larger frame dimension
        int ratioGreaterFrameDimension = (width>height?width:height);
        // Example: for 640x480 the larger side is 640, which getTextureSize turns into 1024, so
        // the texture is 1024x1024.
        mTexW = mTexH = getTextureSize(ratioGreaterFrameDimension);

        if (!mGL20SupportedFlag) {
            // Four bytes per texel for the whole square texture, for example 1024*1024*4 =
            // 4,194,304 bytes for a 640x480 frame; each call replaces the previous buffer.
            mPixelBuffer = ByteBuffer.allocateDirect(mTexW * mTexH * 4);
        }
    }

    // ---------------------------------------------------------------
    // Returns a power of two value greater than the given length
    // ---------------------------------------------------------------
    private int getTextureSize(int frameSize) {
        int result = 1;
        // Counts halvings down to 1, which gives 2 to the power floor(log2 n), then doubles once
        // more, so the result always exceeds the input. 640 gives 512*2 = 1024, 512 also gives
        // 1024, and 0 or 1 give 2.
        while (frameSize > 1) {
            frameSize /= 2;
            result *= 2;
        }
        return result * 2;
    }

    // ---------------------------------------------------------------
    // Local orientation
    // ---------------------------------------------------------------
    public void setLocalOrientation(CallData.EOrientation orient) {
        // Setting the value it already holds leaves the changed flag untouched.
        if (orient != localOrientation) {
            localOrientation = orient;
            orientationChanged = true;
        }
    }

    // ---------------------------------------------------------------
    // Remote rotation
    // ---------------------------------------------------------------
    public void setRemoteRotation(CallData.ERotation rotation) {
        // As with orientation, only a real change raises the shared flag.
        if (rotation != remoteRotation) {
            remoteRotation = rotation;
            orientationChanged = true;
        }
    }

    protected void setOrientationChanged(boolean val) {
        orientationChanged = val;
    }

    protected CallData.EOrientation getLocalOrientation() {
        return localOrientation;
    }

    protected CallData.ERotation getRemoteRotation() {
        return remoteRotation;
    }

    protected boolean getOrientationChanged() {
        return orientationChanged;
    }

    protected void setVideoRenderingMode(EVideoRenderingMode aMode) {
        mVideoRenderingMode = aMode;
    }

    protected EVideoRenderingMode getVideoRenderingMode() {
        return mVideoRenderingMode;
    }

}
