/*
 * Wraps a native vector of longs. The public constructor allocates it and marks it owned. The
 * size, add, get and getArray methods forward the pointer together with this object. The delete
 * method releases the native memory once and leaves the pointer at 0.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_long {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected c_vector_long(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(c_vector_long obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_long(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public c_vector_long() {
		this(TrieWrapper_swigJNI.new_c_vector_long__SWIG_0(), true);
	}

	public long size() {
		return TrieWrapper_swigJNI.c_vector_long_size(swigCPtr, this);
	}

	public void add(long x) {
		TrieWrapper_swigJNI.c_vector_long_add(swigCPtr, this, x);
	}

	/**
	 * The index is an int while size returns a long, and no bounds check happens on the Java side.
	 */
	public long get(int i) {
		return TrieWrapper_swigJNI.c_vector_long_get(swigCPtr, this, i);
	}

	/**
	 * Native code fills the caller's array. The caller must allocate it, and size gives the
	 * element count, because nothing here sizes or checks the array.
	 */
	public void getArray(long ret[]) {
		TrieWrapper_swigJNI.c_vector_long_getArray(swigCPtr, this, ret);
	}
}
