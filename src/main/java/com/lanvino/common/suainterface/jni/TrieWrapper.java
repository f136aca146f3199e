/*
 * Holds the address of a native object and forwards set, get, prefix, lookup and prefixWithValue
 * to TrieWrapper_swigJNI, passing that address together with this wrapper. Results come back as
 * addresses wrapped in the c_vector classes. A flag records ownership; delete frees the native
 * object only when owned, and finalize calls delete as a fallback.
 */
package com.lanvino.common.suainterface.jni;

public class TrieWrapper {
  /**
   * Native address of the wrapped object; 0 means none.
   */
  private long swigCPtr;
  /**
   * Cleared before the native delete so that the object is freed at most once.
   */
  protected boolean swigCMemOwn;

  protected TrieWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * A second call, including one from finalize, sees 0 and does nothing. A non-owning wrapper just
   * drops the address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TrieWrapper_swigJNI.delete_TrieWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TrieWrapper() {
    this(TrieWrapper_swigJNI.new_TrieWrapper(), true);
  }

  public void set(c_vector_long ids, c_vector_char keys, c_vector_char lookupKeys, c_vector_int flags) {
    TrieWrapper_swigJNI.TrieWrapper_set(swigCPtr, this, c_vector_long.getCPtr(ids), ids, c_vector_char.getCPtr(keys), keys, c_vector_char.getCPtr(lookupKeys), lookupKeys, c_vector_int.getCPtr(flags), flags);
  }

  public c_vector_char get(long id, int flags) {
    long cPtr = TrieWrapper_swigJNI.TrieWrapper_get(swigCPtr, this, id, flags);
    // An address of 0 becomes null. Otherwise the result is wrapped with a false flag, unlike
    // prefix and lookup, which pass true.
    return (cPtr == 0) ? null : new c_vector_char(cPtr, false);
  }

  public c_vector_long prefix(String prefix, int flags, int n) {
    return new c_vector_long(TrieWrapper_swigJNI.TrieWrapper_prefix__SWIG_0(swigCPtr, this, prefix, flags, n), true);
  }

  public c_vector_long lookup(String key, int flags) {
    return new c_vector_long(TrieWrapper_swigJNI.TrieWrapper_lookup(swigCPtr, this, key, flags), true);
  }

  public c_vector_pair_long_char prefixWithValue(String prefix, int flags, int n) {
    return new c_vector_pair_long_char(TrieWrapper_swigJNI.TrieWrapper_prefixWithValue__SWIG_0(swigCPtr, this, prefix, flags, n), true);
  }

}
