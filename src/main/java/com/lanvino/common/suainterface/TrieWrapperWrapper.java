package com.lanvino.common.suainterface;

import com.lanvino.common.suainterface.jni.TrieWrapper;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;

/**
 * Thread-safe front of the engine's trie: the contacts controllers fill one from a background
 * thread and look it up from the UI thread.
 */
public class TrieWrapperWrapper {

	/**
	 * Guarded by this object's lock. Every call below is synchronized, so a set never runs while a
	 * lookup is in progress.
	 */
	private final TrieWrapper mTrie = new TrieWrapper();

	public synchronized void set(c_vector_long ids, c_vector_char keys, c_vector_char lookupKeys, c_vector_int flags) {
		mTrie.set(ids, keys, lookupKeys, flags);
	}

	public synchronized c_vector_char get(long id, int flags) {
		return mTrie.get(id, flags);
	}

	public synchronized c_vector_long prefix(String prefix, int flags, int n) {
		return mTrie.prefix(prefix, flags, n);
	}

	public synchronized c_vector_long lookup(String key, int flags) {
		return mTrie.lookup(key, flags);
	}

	public synchronized c_vector_pair_long_char prefixWithValue(String prefix, int flags, int n) {
		return mTrie.prefixWithValue(prefix, flags, n);
	}
}
