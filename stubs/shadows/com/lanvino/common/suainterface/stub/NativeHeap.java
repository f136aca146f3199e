package com.lanvino.common.suainterface.stub;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the native engine library (see ShadowTrieWrapper_swigJNI and
 * ShadowPhoneNumberParser_swigJNI): the "native pointers" that the jni wrappers hold are handles
 * into this table. 0 stays the null pointer.
 */
public final class NativeHeap
{
	private static final Map<Long, Object> sObjects = new HashMap<Long, Object>();
	private static long sNext = 1;

	private NativeHeap()
	{
	}

	public static synchronized long alloc(Object o)
	{
		long ptr = sNext++;
		sObjects.put(ptr, o);
		return ptr;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T get(long ptr)
	{
		Object o = sObjects.get(ptr);
		if (o == null)
			throw new IllegalStateException("invalid native pointer " + ptr);
		return (T)o;
	}

	public static synchronized void free(long ptr)
	{
		sObjects.remove(ptr);
	}
}
