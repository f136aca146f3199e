/*
 * Forwards frame buffers to vc_interface_swigJNI. Each set call passes a ByteBuffer and a
 * pixelRead count unchanged, and unsetRgbFramePtr takes no arguments.
 */
package com.lanvino.common.suainterface.jni;

public class vc_interface_swig {

  public static void setFramePtr(java.nio.ByteBuffer framePtr, int pixelRead) { vc_interface_swigJNI.setFramePtr(framePtr, pixelRead); }
  public static void setRgbFramePtr(java.nio.ByteBuffer framePtr, int pixelRead) { vc_interface_swigJNI.setRgbFramePtr(framePtr, pixelRead); }
  
  public static void unsetRgbFramePtr() { vc_interface_swigJNI.unsetRgbFramePtr(); }
}
