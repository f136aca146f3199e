/*
 * Declares the native LDAP functions behind LdapJni_swig as final static native methods. Each
 * binds by its JNI name to a loaded native library on first call, and throws UnsatisfiedLinkError
 * if none matches.
 */
package com.lanvino.common.suainterface.jni;

public class LdapJni_swigJNI {
  public final static native int LdapInit();
  public final static native int LdapConnect(String jUrl, String jUsername, String jPassword);
  public final static native int LdapDisconnect();
  public final static native int LdapSearch(String jNeedle, String jRootDN, String jBaseDN, int scope);
  public final static native int LdapSearchCount();
  public final static native int LdapSearchFirstEntry();
  public final static native int LdapSearchNextEntry();
  public final static native String LdapSearchFirstAttribute();
  public final static native String LdapSearchNextAttribute();
  public final static native String LdapSearchAttributeValues();
}
