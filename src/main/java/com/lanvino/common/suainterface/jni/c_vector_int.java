/*
 * Wraps a native int vector that the public constructor allocates as owned and that is filled only
 * through add. The delete method frees it at most once, clearing the ownership flag before the
 * native delete and zeroing the pointer after it.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_int {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected c_vector_int(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * A null vector maps to pointer 0, so callers can hand an absent vector to native code as a
	 * zero pointer.
	 */
	protected static long getCPtr(c_vector_int obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_int(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public c_vector_int() {
		this(TrieWrapper_swigJNI.new_c_vector_int__SWIG_0(), true);
	}

	public void add(int x) {
		TrieWrapper_swigJNI.c_vector_int_add(swigCPtr, this, x);
	}
}
