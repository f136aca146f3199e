/*
 * Declares the three native frame-buffer calls used by vc_interface_swig, which match its
 * arguments by position.
 */
package com.lanvino.common.suainterface.jni;

public class vc_interface_swigJNI {
	public final static native void setFramePtr(java.nio.ByteBuffer jarg1, int jarg2);

	public final static native void setRgbFramePtr(java.nio.ByteBuffer jarg1, int jarg2);

	public final static native void unsetRgbFramePtr();
}
