/*
 * Draws video frames through the OpenGL ES 1.0 API. Each frame goes from
 * PlayerGLSurfaceView.getFrameToRender through yuvToRgba into the inherited mPixelBuffer, then
 * into a texture, then onto a full-viewport quad. setVideoSize, onSurfaceCreated and onDrawFrame
 * share mTexCoords and mTextureReady, so the texture storage is allocated again after any size or
 * surface change. Frames are skipped, leaving a cleared screen, until a full frame and all buffers
 * are present.
 */
package com.lanvino.common.video.player;

import com.lanvino.common.suainterface.CallData.ERotation;
import com.lanvino.common.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for devices without OpenGL ES 2.0: the YUV 4:2:0 frame is converted to RGBA in Java,
 * uploaded into one square texture and drawn as a quad turned by the local orientation and the
 * remote rotation.
 */
public class Video10Renderer extends AbstractVideoRenderer
{
	/**
	 * Holds the single texture name made in onSurfaceCreated.
	 */
	private int[] mTexture = new int[1];
	private FloatBuffer mVertices;
	private FloatBuffer mTexCoords;
	/**
	 * While false, the next frame allocates the full mTexW x mTexH texture with glTexImage2D; once
	 * true, only the video rows are replaced with glTexSubImage2D.
	 */
	private boolean mTextureReady = false;

	public Video10Renderer()
	{
		super();
		onGL20Supported(false);
		// The quad spans the whole viewport (-1 to 1), in triangle-strip order: bottom-left,
		// bottom-right, top-left, top-right.
		mVertices = floatBuffer(new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
	}

	private static FloatBuffer floatBuffer(float[] values)
	{
		// GL client arrays need a direct buffer in native byte order at 4 bytes per float;
		// position 0 lets GL read from the start.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	@Override
	public void setVideoSize(int aFrameWidth, int aFrameHeight)
	{
		super.setVideoSize(aFrameWidth, aFrameHeight);
		// Only the top-left video-sized part of the power-of-two texture is sampled.
		float u = (float) aFrameWidth / mTexW;
		float v = (float) aFrameHeight / mTexH;
		// The bottom vertices take v and the top ones 0, so texture row 0, the first frame row,
		// shows at the top; a 320x240 frame in a 512x256 texture would give u=0.625 and v=0.9375.
		mTexCoords = floatBuffer(new float[]{0.0f, v, u, v, 0.0f, 0.0f, u, 0.0f});
		mTextureReady = false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glDisable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, mTexture, 0);
		// The new texture has no storage yet, so the next draw must allocate it.
		mTextureReady = false;
		Log.d(Video10Renderer.class.getSimpleName(), "Surface created successfully");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// An identity projection maps the vertices straight to the viewport, and modelview stays
		// current for the per-frame rotation.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		byte[] frame = PlayerGLSurfaceView.getFrameToRender();
		// A 4:2:0 frame needs w*h*3/2 bytes, so 320x240 needs 115200; anything shorter would read
		// past the array in yuvToRgba.
		if (frame == null || mPixelBuffer == null || mTexCoords == null || !PlayerGLSurfaceView.IsVideoFlowStarted()
				|| mVideoWidth <= 0 || mVideoHeight <= 0 || frame.length < mVideoWidth * mVideoHeight * 3 / 2)
		{
			return;
		}
		yuvToRgba(frame);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		if (!mTextureReady)
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			mPixelBuffer.position(0);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, mTexW, mTexH, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mPixelBuffer);
			mTextureReady = true;
		}
		else
		{
			mPixelBuffer.position(0);
			// Only the mVideoHeight rows that yuvToRgba wrote are replaced; the full texture width
			// matches the row stride used in the buffer.
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mTexW, mVideoHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mPixelBuffer);
		}

		gl.glLoadIdentity();
		// For example, a local orientation of 90 with remote rotation Ninety turns the quad 180
		// degrees about the z axis.
		int angle = getLocalOrientation().getValue() + (getRemoteRotation() == ERotation.Ninety ? 90 : 0);
		gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
		setOrientationChanged(false);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Planar YUV 4:2:0 (Y, then U, then V) to RGBA rows of the texture width (BT.601).
	 */
	private void yuvToRgba(byte[] yuv)
	{
		int w = mVideoWidth;
		int h = mVideoHeight;
		int uOffset = w * h;
		// Each chroma plane is a quarter of the luma plane; for 320x240, U starts at 76800 and V
		// at 96000.
		int vOffset = uOffset + (w / 2) * (h / 2);
		// The row is texture-wide, and bytes past the video width stay zero.
		byte[] row = new byte[mTexW * 4];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int yy = (yuv[y * w + x] & 0xff) - 16;
				// One U and one V sample cover each 2x2 block of pixels.
				int chroma = (y / 2) * (w / 2) + x / 2;
				int u = (yuv[uOffset + chroma] & 0xff) - 128;
				int v = (yuv[vOffset + chroma] & 0xff) - 128;
				// These are the BT.601 coefficients scaled by 256. For Y=235 and U=V=128, c=65262
				// and R=(65262+128)>>8=255.
				int c = 298 * (yy < 0 ? 0 : yy);
				row[x * 4] = clamp((c + 409 * v + 128) >> 8);
				row[x * 4 + 1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
				row[x * 4 + 2] = clamp((c + 516 * u + 128) >> 8);
				row[x * 4 + 3] = (byte) 0xff;
			}
			// Rows are placed at texture-width stride, which matches the layout glTexImage2D
			// reads.
			mPixelBuffer.position(y * mTexW * 4);
			mPixelBuffer.put(row);
		}
	}

	private static byte clamp(int value)
	{
		return (byte) (value < 0 ? 0 : (value > 255 ? 255 : value));
	}
}
