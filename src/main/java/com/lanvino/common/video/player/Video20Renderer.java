/*
 * Draws planar YUV video frames with OpenGL ES 2.0 by loading the luma plane and the two
 * quarter-size chroma planes of one byte buffer into three single-byte alpha textures, which the
 * shader samples through texture units 0, 1 and 2. onSurfaceCreated builds the program and
 * textures, and onSurfaceChanged records the view size. setVideoSize only raises a flag; the quad
 * geometry, sampler bindings, MVP matrix and viewport are rebuilt later inside onDrawFrame when
 * that flag or an orientation change is seen. Each draw may also copy an RGB buffer into a locked
 * VideoFrameBuffer frame first. The native setDone is set false on entry to every draw and true on
 * each of its return paths.
 */
package com.lanvino.common.video.player;

import android.opengl.GLES20;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer.VideoFrame;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.suainterface.CallData.EOrientation;
import com.lanvino.common.suainterface.CallData.ERotation;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Video20Renderer extends AbstractVideoRenderer
{
	private int mProgram;
	private int mTextureYLoc;
	private int mTextureULoc;
	private int mTextureVLoc;
	/**
	 * Single-element arrays because glGenTextures writes the generated name into an int array; Y
	 * is allocated at mTexW by mTexH, U and V at half of each.
	 */
	private int[] mTexY = new int[1];
	private int[] mTexU = new int[1];
	private int[] mTexV = new int[1];
	private int mMVPLoc;
	private int mPositionLoc;
	private int mTexCoordLoc;
	/**
	 * Byte count of the luma plane and so the offset of the U plane in mPixelBuffer; mUVSize is a
	 * quarter of it and is the size of each chroma plane.
	 */
	private int mYSize;
	private int mUVSize;
	private ShortBuffer mIndices;
	private FloatBuffer mVertices;
	private Shader mVideoShader;
	private Rotator mMVPMatrix = new Rotator();
	/**
	 * Float view of the combined matrix that is handed to glUniformMatrix4fv.
	 */
	private FloatBuffer mfBuffer;
	private int mViewWidth;
	private int mViewHeight;

	/**
	 * Two triangles, 0-1-2 and 0-2-3, that together cover the four-vertex quad.
	 */
	private final short mIndicesData[] = {0, 1, 2, 0, 2, 3};
	/**
	 * Set by setVideoSize and consumed by onDrawFrame, which does the GL work.
	 */
	private boolean mSetVideoSize = false;

	public Video20Renderer()
	{
		super();
		onGL20Supported(true);

		// Direct buffer in native byte order, as GL reads client-side arrays, with 2 bytes per
		// short; the position is reset to 0 so draws read from the first index.
		mIndices = ByteBuffer.allocateDirect(mIndicesData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndices.put(mIndicesData).position(0);
	}

	@Override
	public void setVideoSize(int aFrameWidth, int aFrameHeight)
	{
		super.setVideoSize(aFrameWidth, aFrameHeight);
		mVideoWidth = aFrameWidth;
		mVideoHeight = aFrameHeight;
		// Only records the request; geometry is rebuilt on the next onDrawFrame that has a frame
		// to draw.
		mSetVideoSize = true;
	}

	private void setVideoSizeInternal(int aFrameWidth, int aFrameHeight)
	{
		// With a zero view size the method returns without changing any GL state.
		if (0 != mViewWidth && 0 != mViewHeight)
		{
			// Each vertex: x, y, z, u, v
			float verticesData[] = null;
			// The local orientation picks which screen corner each vertex sits on, which turns the
			// quad in clip space. The remote rotation picks the v extent: mVideoHeight for Zero,
			// mVideoWidth * mFrameRatio otherwise. Texture coordinates are divided by mTexW + 1
			// because the frame fills only the top-left part of the larger texture. For example, a
			// 640-wide frame with mTexW + 1 of 1024 spans u from 0 to 0.625.
			if (getLocalOrientation() == EOrientation.Portariat)
			{
				if (getRemoteRotation() == ERotation.Zero)
				{
					verticesData = new float[]{
							-1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
							-1.0f, -1.0f, 0.0f, 0.0f, (float) mVideoHeight / (mTexW + 1),
							1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), (float) mVideoHeight / (mTexW + 1),
							1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};


				}
				else
				{
					verticesData = new float[]{
							-1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
							-1.0f, -1.0f, 0.0f, 0.0f, mVideoWidth * mFrameRatio / (mTexW + 1),
							1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), mVideoWidth * mFrameRatio / (mTexW + 1),
							1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};
				}
			}
			else if (getLocalOrientation() == EOrientation.LandscapeLeft)
			{
				if (getRemoteRotation() == ERotation.Zero)
				{
					verticesData = new float[]
							{
							1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
							-1.0f, 1.0f, 0.0f, 0.0f, mVideoWidth * mFrameRatio / (mTexW + 1),
							-1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), mVideoWidth * mFrameRatio / (mTexW + 1),
							1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};
				}
				else
				{
					verticesData = new float[]{
							1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
							-1.0f, 1.0f, 0.0f, 0.0f, (float) mVideoHeight / (mTexW + 1),
							-1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), (float) mVideoHeight / (mTexW + 1),
							1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};
				}
			}
			else if (getLocalOrientation() == EOrientation.LandscapeRight)
			{
				if (getRemoteRotation() == ERotation.Zero)
				{
					verticesData = new float[]{
							-1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
							1.0f, -1.0f, 0.0f, 0.0f, mVideoWidth * mFrameRatio / (mTexW + 1),
							1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), mVideoWidth * mFrameRatio / (mTexW + 1),
							-1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};
				}
				else
				{
					verticesData = new float[]{
							-1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
							1.0f, -1.0f, 0.0f, 0.0f, (float) mVideoHeight / (mTexW + 1),
							1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), (float) mVideoHeight / (mTexW + 1),
							-1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};
				}
			}
			else if (getLocalOrientation() == EOrientation.PortariatRreverse)
			{
				if (getRemoteRotation() == ERotation.Zero)
				{
					verticesData = new float[]{
							1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
							1.0f, 1.0f, 0.0f, 0.0f, (float) mVideoHeight / (mTexW + 1),
							-1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), (float) mVideoHeight / (mTexW + 1),
							-1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};
				}
				else
				{
					verticesData = new float[]{
							1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
							1.0f, 1.0f, 0.0f, 0.0f, mVideoWidth * mFrameRatio / (mTexW + 1),
							-1.0f, 1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), mVideoWidth * mFrameRatio / (mTexW + 1),
							-1.0f, -1.0f, 0.0f, (float) mVideoWidth / (mTexW + 1), 0.0f};
				}
			}

			// 4 bytes per float, in native order; position 0 so the array is copied from the
			// start.
			mVertices = ByteBuffer.allocateDirect(verticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mVertices.put(verticesData).position(0);

			// For a 640x480 frame this gives 307200 luma bytes and 76800 per chroma plane, so U
			// starts at 307200 and V at 384000 in the pixel buffer.
			mYSize = aFrameWidth * aFrameHeight;
			mUVSize = mYSize >> 2;

			Rotator perspective = new Rotator();
			perspective.matrixLoadIdentity();

			Rotator modelview = new Rotator();
			modelview.matrixLoadIdentity();

			// Rotates the model 90 degrees about the z axis for any remote rotation other than
			// Zero; the projection stays identity.
			if (getRemoteRotation() == ERotation.Zero)
			{
				modelview.rotate(0.0f, 0.0f, 0.0f, 1.0f);
			}
			else
			{
				modelview.rotate(90.0f, 0.0f, 0.0f, 1.0f);
			}

			mMVPMatrix.matrixMultiply(modelview.get(), perspective.get());
			mfBuffer = mMVPMatrix.getAsFloatBuffer();

			// The program must be in use before its attributes and uniforms are set.
			GLES20.glUseProgram(mProgram);
			GlHelper.checkGlError(getClass(), "glUseProgram");
			mVertices.position(0);
			// Both attributes read the same interleaved buffer with a 20-byte stride of five
			// floats; the position starts at float 0 of each vertex.
			GLES20.glVertexAttribPointer(mPositionLoc, 3, GLES20.GL_FLOAT, false,
					5 * 4, mVertices);
			GlHelper.checkGlError(getClass(), "glVertexAttribPointer");
			// Moving the buffer to float 3 makes the texture coordinate pointer start at u,
			// because glVertexAttribPointer takes the client pointer from the buffer's current
			// position.
			mVertices.position(3);
			GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false,
					5 * 4, mVertices);
			GLES20.glEnableVertexAttribArray(mPositionLoc);
			GLES20.glEnableVertexAttribArray(mTexCoordLoc);

			// Binds the Y, U and V samplers to texture units 0, 1 and 2, matching the
			// glActiveTexture calls in onDrawFrame.
			GLES20.glUniform1i(mTextureYLoc, 0);
			GlHelper.checkGlError(getClass(), "glUniform1i");
			GLES20.glUniform1i(mTextureULoc, 1);
			GlHelper.checkGlError(getClass(), "glUniform1i");
			GLES20.glUniform1i(mTextureVLoc, 2);
			GlHelper.checkGlError(getClass(), "glUniform1i");
			GLES20.glUniformMatrix4fv(mMVPLoc, 1, false, mfBuffer);
			GlHelper.checkGlError(getClass(), "glUniformMatrix4fv");

			applyVideoRenderingMode(getVideoRenderingMode());
		}
	}

	private void applyVideoRenderingMode(EVideoRenderingMode aMode)
	{
		int renderWidth = mViewWidth;
		int renderHeight = mViewHeight;
		// On non-tablet builds in landscape the aspect math is done with the view width and height
		// exchanged, and they are exchanged back below before the viewport is set.
		if (!Utils.isTabletApp() && getLocalOrientation().isLandscape())
		{
			renderWidth = mViewHeight;
			renderHeight = mViewWidth;
		}

		int videoWidth = mVideoWidth;
		int videoHeight = mVideoHeight;
		// With a Ninety remote rotation the frame's width and height swap for the aspect
		// comparison.
		if (getRemoteRotation() == ERotation.Ninety)
		{
			videoWidth = mVideoHeight;
			videoHeight = mVideoWidth;
		}
		float videoAspect = videoWidth / (float)videoHeight;
		float renderAspect = renderWidth / (float)renderHeight;

		// Equal aspects or an empty frame leave the render size equal to the view, so the viewport
		// fills it.
		if (videoAspect != renderAspect && videoWidth > 0 && videoHeight > 0)
		{
			if (aMode == EVideoRenderingMode.Custom)
			{
				// Custom resolves to CenterCrop when the aspects differ by less than 0.5, else to
				// CenterInside. For example, 1280x720 video (1.778) on a 1920x1200 view (1.6)
				// differs by 0.178 and is cropped, while 640x480 (1.333) on 1080x1920 (0.5625)
				// differs by 0.77 and is letterboxed.
				float aspectTreshold = 0.5f;
				float aspectDelta = Math.abs(videoAspect - renderAspect);

				if (aspectDelta < aspectTreshold)
				{
					aMode = EVideoRenderingMode.CenterCrop;
				}
				else
				{
					aMode = EVideoRenderingMode.CenterInside;
				}
			}

			if (aMode == EVideoRenderingMode.CenterCrop)
			{
				// CenterCrop grows one side past the view: for 1280x720 on 1920x1200, renderWidth
				// becomes (int)(1200 * 1.778) = 2133.
				if (videoAspect > renderAspect)
				{
					renderWidth = (int)(renderHeight * (videoWidth / (float)videoHeight));
				}
				else if (videoAspect < renderAspect)
				{
					renderHeight = (int)(renderWidth * (videoHeight / (float)videoWidth));
				}
			}
			else if (aMode == EVideoRenderingMode.CenterInside)
			{
				// CenterInside shrinks one side instead: for 640x480 on 1080x1920, renderHeight
				// becomes (int)(1080 * 0.75) = 810.
				if (videoAspect > renderAspect)
				{
					renderHeight = (int)(renderWidth * (videoHeight / (float)videoWidth));
				}
				else if (videoAspect < renderAspect)
				{
					renderWidth = (int)(renderHeight * (videoWidth / (float)videoHeight));
				}
			}
			else
			{
				// Any other mode, null included, is logged, and the full view size is kept.
				Log.e(Video20Renderer.class.getSimpleName(), "Unsupported video rendering mode: " + (aMode == null ? "null" : aMode.name()));
			}
		}

		if (!Utils.isTabletApp() && getLocalOrientation().isLandscape())
		{
			int tmpRenderWidth = renderWidth;
			renderWidth = renderHeight;
			renderHeight = tmpRenderWidth;
		}

		// The offsets center the render rectangle. 2133 wide on a 1920 view gives 106, so the
		// viewport starts at x = -106 and spills equally off both sides. 810 tall on a 1920 view
		// gives -555, so it starts at y = 555 inside the view.
		int widthOffset = 0;
		int heightOffset = 0;
		if (renderWidth != mViewWidth)
		{
			widthOffset = (renderWidth - mViewWidth) / 2;
		}
		if (renderHeight != mViewHeight)
		{
			heightOffset = (renderHeight - mViewHeight) / 2;
		}

		GLES20.glViewport(-widthOffset, -heightOffset, renderWidth, renderHeight);
		GlHelper.checkGlError(getClass(), "glViewPort");
	}

	@Override
	public void onSurfaceCreated(GL10 aGL10, EGLConfig aEGLConfig)
	{
		mVideoShader = new Shader();
		// A new surface comes with a new GL context, so the program, locations and textures are
		// all created again here.
		mProgram = mVideoShader.createProgram();

		mMVPLoc = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
		GlHelper.checkGlError(getClass(), "glGetUniformLocation");
		mPositionLoc = GLES20.glGetAttribLocation(mProgram, "position");
		GlHelper.checkGlError(getClass(), "glGetAttribLocation");
		mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "texCoord");
		GlHelper.checkGlError(getClass(), "glGetAttribLocation");
		mTextureYLoc = GLES20.glGetUniformLocation(mProgram, "textureY");
		GlHelper.checkGlError(getClass(), "glGetUniformLocation");
		mTextureULoc = GLES20.glGetUniformLocation(mProgram, "textureU");
		GlHelper.checkGlError(getClass(), "glGetUniformLocation");
		mTextureVLoc = GLES20.glGetUniformLocation(mProgram, "textureV");
		GlHelper.checkGlError(getClass(), "glGetUniformLocation");

		setupRender();
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GlHelper.checkGlError(getClass(), "glClearColor");

		// Zeroing the view size makes the next onSurfaceChanged always count as a change, which
		// sets the flag that rebuilds the geometry in the new context.
		mViewHeight = 0;
		mViewWidth = 0;
		mVertices = null;

		Log.d(Video20Renderer.class.getSimpleName(), "Surface created successfully");
	}

	@Override
	public void onDrawFrame(GL10 aGL10)
	{
		setDone(false);

		mPixelBuffer = PlayerGLSurfaceView.getFrameToRenderAsByteBuffer();

		// Nothing is drawn, not even a clear, when no frame is available or the video flow has not
		// started.
		if (null == mPixelBuffer || !PlayerGLSurfaceView.IsVideoFlowStarted())
		{
			setDone(true);
			return;
		}

		// Geometry is rebuilt here rather than in setVideoSize so the GL calls run in the drawing
		// callback; both flags are cleared afterwards.
		if (super.getOrientationChanged() || mSetVideoSize)
		{
			setVideoSizeInternal(mVideoWidth, mVideoHeight);
			setOrientationChanged(false);
			mSetVideoSize = false;
		}

		if (mVideoWidth <= 0 || mVideoHeight <= 0)
		{
			setDone(true);
			return;
		}

		//copy cast frame if available into the frame buffer
		VideoFrameBuffer fb = PlayerGLSurfaceView.getVideoFrameBuffer();
		if(fb != null && fb.getStreamStarted())
		{
			// The cast buffer is resized to the current video size before a frame is locked from
			// it.
			if (fb.getFrameWidth() != mVideoWidth || fb.getFrameHeight() != mVideoHeight)
			{
				fb.updateFrameSize(mVideoWidth, mVideoHeight);
			}

			VideoFrame frame = fb.lockFrame(true);
			ByteBuffer rgbFrame = PlayerGLSurfaceView.getRgbFrameToRenderAsByteBuffer();
            // When either side is missing the frame is dropped, and a locked frame is still
            // released, with true.
            if (frame == null || rgbFrame == null)
            {
            	Log.i(Video20Renderer.class.getSimpleName(), "1234 Dropping cast frame!");
            	if (frame != null)
            	{
            		fb.releaseFrame(frame, true);
            	}
            }
            else if (rgbFrame != null)
			{
				// Rewind so the copy starts at byte 0; the ints are read big-endian, four bytes
				// each, into the frame's int array.
				rgbFrame.rewind();

				try
				{
	                IntBuffer rgbFrameInt = rgbFrame.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
	                rgbFrameInt.get(frame.getFrameDataInt());
					fb.releaseFrame(frame, false);
				}catch (Exception exception)
				{
					// The bulk get fails when the RGB buffer holds fewer ints than the frame
					// array, so both sizes are logged and the frame is released with true.
					Log.e(Video20Renderer.class.getSimpleName(), "1234 - RGBFrame: " + rgbFrame.order(ByteOrder.BIG_ENDIAN).asIntBuffer().capacity() + "  JAVAFrame: " + frame.getFrameDataInt().length);
					fb.releaseFrame(frame, true);
				}
			}
		}

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GlHelper.checkGlError(getClass(), "glClear");

		// Each plane is loaded from its offset in the same buffer into the top-left of its
		// texture: Y at 0 at full size, U at mYSize and V at mYSize + mUVSize at half width and
		// height. The video must therefore fit within mTexW by mTexH.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GlHelper.checkGlError(getClass(), "glActiveTexture");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexY[0]);
		GlHelper.checkGlError(getClass(), "glBindTexture");
		mPixelBuffer.position(0);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mVideoWidth, mVideoHeight, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
		GlHelper.checkGlError(getClass(), "glTexSubImage2D");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GlHelper.checkGlError(getClass(), "glActiveTexture");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexU[0]);
		GlHelper.checkGlError(getClass(), "glBindTexture");
		mPixelBuffer.position(mYSize);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mVideoWidth >> 1, mVideoHeight >> 1, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
		GlHelper.checkGlError(getClass(), "glTexSubImage2D");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GlHelper.checkGlError(getClass(), "glActiveTexture");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexV[0]);
		GlHelper.checkGlError(getClass(), "glBindTexture");
		mPixelBuffer.position(mYSize + mUVSize);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mVideoWidth >> 1, mVideoHeight >> 1, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
		GlHelper.checkGlError(getClass(), "glTexSubImage2D");

		// Draws the quad with the six client-side indices, using the attributes and uniforms from
		// the last setVideoSizeInternal.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndices);
		GlHelper.checkGlError(getClass(), "glDrawElements");

		setDone(true);
	}

	@Override
	public void onSurfaceChanged(GL10 aGL10, int aWidth, int aHeight)
	{
		// Only a real size change triggers the rebuild, by raising the deferred flag through
		// setVideoSize with the current video size.
		if (mViewWidth != aWidth || mViewHeight != aHeight)
		{
			Log.d(Video20Renderer.class.getSimpleName(), "Surface changed, updating the video size");

			mViewWidth = aWidth;
			mViewHeight = aHeight;
			setVideoSize(mVideoWidth, mVideoHeight);
		}
		Log.d(Video20Renderer.class.getSimpleName(), "Surface changed successfully");
	}

	private void setupRender()
	{
		// Alignment 1 because each texel is one byte, and rows such as the half-width chroma rows
		// may not be multiples of 4 bytes, which the default 4-byte unpack alignment would pad.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);

		setupTexture(mTexY, mTexW, mTexH);
		setupTexture(mTexU, mTexW >> 1, mTexH >> 1);
		setupTexture(mTexV, mTexW >> 1, mTexH >> 1);
	}

	private void setupTexture(int[] aTexture, int aWidth, int aHeight)
	{
		GLES20.glGenTextures(1, aTexture, 0);
		GlHelper.checkGlError(getClass(), "glGenTextures");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, aTexture[0]);
		GlHelper.checkGlError(getClass(), "glBindTexture");
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GlHelper.checkGlError(getClass(), "glTexParameteri");
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GlHelper.checkGlError(getClass(), "glTexParameteri");
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GlHelper.checkGlError(getClass(), "glTexParameteri");
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlHelper.checkGlError(getClass(), "glTexParameteri");

		// allocateDirect returns a zero-filled buffer, so each texture starts all zero at its full
		// size; later frames replace only a sub-rectangle through glTexSubImage2D.
		ByteBuffer pixels = ByteBuffer.allocateDirect(aWidth * aHeight);
		pixels.position(0);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, aWidth, aHeight, 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, pixels);
		GlHelper.checkGlError(getClass(), "glTexImage2D");
	}

	/**
	 * Implemented in native code; onDrawFrame calls it with false on entry and with true when
	 * done.
	 */
	private static native void setDone(boolean aBool);

}
