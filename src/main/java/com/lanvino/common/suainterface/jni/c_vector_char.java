/*
 * Wraps a native vector whose elements go in and come out as Java Strings. The add, size and get
 * methods each pass the pointer and this object to TrieWrapper_swigJNI. The delete method frees
 * the vector once and then zeroes the pointer, so a later delete or finalize does nothing.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_char {
	protected boolean swigCMemOwn;
	private long swigCPtr;

	protected c_vector_char(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(c_vector_char obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TrieWrapper_swigJNI.delete_c_vector_char(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public c_vector_char() {
		this(TrieWrapper_swigJNI.new_c_vector_char__SWIG_0(), true);
	}

	public long size() {
		return TrieWrapper_swigJNI.c_vector_char_size(swigCPtr, this);
	}

	/**
	 * The explicit length travels alongside the string. Nothing here checks it against x.length().
	 */
	public void add(String x, int length) {
		TrieWrapper_swigJNI.c_vector_char_add(swigCPtr, this, x, length);
	}

	public String get(int i) {
		return TrieWrapper_swigJNI.c_vector_char_get(swigCPtr, this, i);
	}
}
