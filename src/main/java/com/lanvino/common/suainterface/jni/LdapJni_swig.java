/*
 * Static facade over a native LDAP client: each method forwards to the same-named native method in
 * LdapJni_swigJNI and returns its int or String unchanged.
 */
package com.lanvino.common.suainterface.jni;

public class LdapJni_swig {
  public static int LdapInit() {
    return LdapJni_swigJNI.LdapInit();
  }

  public static int LdapConnect(String jUrl, String jUsername, String jPassword) {
    return LdapJni_swigJNI.LdapConnect(jUrl, jUsername, jPassword);
  }

  public static int LdapDisconnect() {
    return LdapJni_swigJNI.LdapDisconnect();
  }

  public static int LdapSearch(String jNeedle, String jRootDN, String jBaseDN, int scope) {
    return LdapJni_swigJNI.LdapSearch(jNeedle, jRootDN, jBaseDN, scope);
  }

  /**
   * The count and entry and attribute stepping methods take no arguments or handle. Whatever
   * result set and position they read is kept in the native library between calls and shared by
   * every caller.
   */
  public static int LdapSearchCount() {
    return LdapJni_swigJNI.LdapSearchCount();
  }

  public static int LdapSearchFirstEntry() {
    return LdapJni_swigJNI.LdapSearchFirstEntry();
  }

  public static int LdapSearchNextEntry() {
    return LdapJni_swigJNI.LdapSearchNextEntry();
  }

  public static String LdapSearchFirstAttribute() {
    return LdapJni_swigJNI.LdapSearchFirstAttribute();
  }

  public static String LdapSearchNextAttribute() {
    return LdapJni_swigJNI.LdapSearchNextAttribute();
  }

  public static String LdapSearchAttributeValues() {
    return LdapJni_swigJNI.LdapSearchAttributeValues();
  }

}
