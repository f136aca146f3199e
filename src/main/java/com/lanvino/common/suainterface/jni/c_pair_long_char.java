/*
 * Holds a native pointer to a pair. The pointer is freed through TrieWrapper_swigJNI only when
 * this object owns it. Pairs handed out by c_vector_pair_long_char.get do not own memory, so
 * delete on them just zeroes the pointer.
 */
package com.lanvino.common.suainterface.jni;

public class c_pair_long_char {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected c_pair_long_char(long cPtr, boolean cMemoryOwn) {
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
				TrieWrapper_swigJNI.delete_c_pair_long_char(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public c_pair_long_char() {
		this(TrieWrapper_swigJNI.new_c_pair_long_char__SWIG_0(), true);
	}

	public long getFirst() {
		return TrieWrapper_swigJNI.c_pair_long_char_first_get(swigCPtr, this);
	}
}
