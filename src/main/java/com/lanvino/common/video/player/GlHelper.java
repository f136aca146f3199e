package com.lanvino.common.video.player;

import android.opengl.GLES20;

import com.lanvino.common.util.Log;

/**
 * Logs the pending OpenGL error, if any, after a GL call of the renderers.
 */
public class GlHelper {

	public static void checkGlError(Class<?> caller, String op) {
		int error;
		// Loops because several error flags can be pending and each glGetError call returns and
		// clears only one.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(caller.getSimpleName(), op + ": glError " + error);
		}
	}
}
