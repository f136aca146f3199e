/*
 * Wraps a native vector of pairs that this object owns when built by the public constructor.
 * Elements are read through size and get, and delete frees the vector once.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_pair_long_char {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected c_vector_pair_long_char(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_pair_long_char(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public c_vector_pair_long_char() {
		this(TrieWrapper_swigJNI.new_c_vector_pair_long_char__SWIG_0(), true);
	}

	public long size() {
		return TrieWrapper_swigJNI.c_vector_pair_long_char_size(swigCPtr, this);
	}

	public c_pair_long_char get(int i) {
		long cPtr = TrieWrapper_swigJNI.c_vector_pair_long_char_get(swigCPtr, this, i);
		// A zero pointer becomes null. Any other pointer becomes a pair created with ownership
		// false, so deleting that pair never frees memory the vector still holds. The pair must
		// not be used after this vector is deleted.
		return (cPtr == 0) ? null : new c_pair_long_char(cPtr, false);
	}
}
