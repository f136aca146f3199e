package com.lanvino.common.suainterface.jni;

/**
 * Loads the native engine library for the jni classes of this package. Loading from this package
 * ties the library to the class loader of the jni classes; under Robolectric, where this package
 * is instrumented, the call does nothing and shadows stand in for the native methods.
 */
public class NativeLoader {
  /**
   * name is the bare library name. System.loadLibrary adds the platform prefix and suffix, for
   * example "lib" and ".so".
   */
  public static void loadLibrary(String name) {
    System.loadLibrary(name);
  }
}
