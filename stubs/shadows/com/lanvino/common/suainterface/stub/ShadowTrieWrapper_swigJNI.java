package com.lanvino.common.suainterface.stub;

import com.lanvino.common.suainterface.jni.TrieWrapper;
import com.lanvino.common.suainterface.jni.c_pair_long_char;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Replacement for the native trie and vectors behind TrieWrapper_swigJNI (the native library can't
 * be had). The trie is a character trie of keys; each key holds entries (id, value, flag). A query
 * flag selects entries by bit mask (entry flag AND query flag != 0), so -1 takes every form and -8
 * the forms 8 and up. Results are distinct ids in key order; n < 0 means no limit.
 */
@Implements(className = "com.lanvino.common.suainterface.jni.TrieWrapper_swigJNI", isInAndroidSdk = false)
public class ShadowTrieWrapper_swigJNI
{
	private static class Entry
	{
		final long id;
		final String value;
		final int flag;

		Entry(long id, String value, int flag)
		{
			this.id = id;
			this.value = value;
			this.flag = flag;
		}
	}

	private static class Node
	{
		final TreeMap<Character, Node> children = new TreeMap<Character, Node>();
		final List<Entry> entries = new ArrayList<Entry>();
	}

	private static class Trie
	{
		Node root = new Node();
		final Map<Long, List<Entry>> byId = new HashMap<Long, List<Entry>>();
		/** Vectors handed out by get; they belong to the trie and are freed with it. */
		final List<Long> owned = new ArrayList<Long>();
	}

	private static class Pair
	{
		final long first;
		final String second;

		Pair(long first, String second)
		{
			this.first = first;
			this.second = second;
		}
	}

	@Implementation
	protected static long new_TrieWrapper()
	{
		return NativeHeap.alloc(new Trie());
	}

	@Implementation
	protected static void delete_TrieWrapper(long ptr)
	{
		Trie trie = NativeHeap.get(ptr);
		for (long owned : trie.owned)
			NativeHeap.free(owned);
		NativeHeap.free(ptr);
	}

	@Implementation
	protected static void TrieWrapper_set(long ptr, TrieWrapper self, long idsPtr, c_vector_long ids, long keysPtr, c_vector_char keys,
				long valuesPtr, c_vector_char values, long flagsPtr, c_vector_int flags)
	{
		Trie trie = NativeHeap.get(ptr);
		List<Long> idList = NativeHeap.get(idsPtr);
		List<String> keyList = NativeHeap.get(keysPtr);
		List<String> valueList = NativeHeap.get(valuesPtr);
		List<Integer> flagList = NativeHeap.get(flagsPtr);
		// Replaces every key and entry. Vectors already handed out by get stay owned until the
		// trie is deleted.
		trie.root = new Node();
		trie.byId.clear();
		for (int i = 0; i < idList.size(); i++)
		{
			Entry entry = new Entry(idList.get(i), valueList.get(i), flagList.get(i));
			Node node = trie.root;
			for (char c : keyList.get(i).toCharArray())
			{
				Node next = node.children.get(c);
				if (next == null)
				{
					next = new Node();
					node.children.put(c, next);
				}
				node = next;
			}
			node.entries.add(entry);
			List<Entry> forId = trie.byId.get(entry.id);
			if (forId == null)
			{
				forId = new ArrayList<Entry>();
				trie.byId.put(entry.id, forId);
			}
			forId.add(entry);
		}
	}

	@Implementation
	protected static long TrieWrapper_get(long ptr, TrieWrapper self, long id, int flags)
	{
		Trie trie = NativeHeap.get(ptr);
		List<Entry> forId = trie.byId.get(id);
		if (forId == null)
			return 0;
		List<String> result = new ArrayList<String>();
		for (Entry e : forId)
		{
			if ((e.flag & flags) != 0)
				result.add(e.value);
		}
		long vector = NativeHeap.alloc(result);
		trie.owned.add(vector);
		return vector;
	}

	private static Node find(Trie trie, String key)
	{
		Node node = trie.root;
		for (int i = 0; node != null && i < key.length(); i++)
			node = node.children.get(key.charAt(i));
		return node;
	}

	/** Walks the subtree in key order and keeps the first entry of each id, up to n. */
	private static void collect(Node node, int flags, int n, Map<Long, Entry> out)
	{
		for (Entry e : node.entries)
		{
			if (n >= 0 && out.size() >= n)
				return;
			if ((e.flag & flags) != 0 && !out.containsKey(e.id))
				out.put(e.id, e);
		}
		for (Node child : node.children.values())
			collect(child, flags, n, out);
	}

	private static Map<Long, Entry> prefixEntries(long ptr, String prefix, int flags, int n)
	{
		Map<Long, Entry> out = new java.util.LinkedHashMap<Long, Entry>();
		Node node = find(NativeHeap.<Trie>get(ptr), prefix);
		// n equal to 0 gives an empty result without walking the tree. A prefix with no node gives
		// an empty result too.
		if (node != null && n != 0)
			collect(node, flags, n, out);
		return out;
	}

	@Implementation
	protected static long TrieWrapper_prefix__SWIG_0(long ptr, TrieWrapper self, String prefix, int flags, int n)
	{
		return NativeHeap.alloc(new ArrayList<Long>(prefixEntries(ptr, prefix, flags, n).keySet()));
	}

	@Implementation
	protected static long TrieWrapper_lookup(long ptr, TrieWrapper self, String key, int flags)
	{
		Set<Long> ids = new LinkedHashSet<Long>();
		Node node = find(NativeHeap.<Trie>get(ptr), key);
		if (node != null)
		{
			for (Entry e : node.entries)
			{
				if ((e.flag & flags) != 0)
					ids.add(e.id);
			}
		}
		return NativeHeap.alloc(new ArrayList<Long>(ids));
	}

	@Implementation
	protected static long TrieWrapper_prefixWithValue__SWIG_0(long ptr, TrieWrapper self, String prefix, int flags, int n)
	{
		List<Long> pairs = new ArrayList<Long>();
		for (Entry e : prefixEntries(ptr, prefix, flags, n).values())
			pairs.add(NativeHeap.alloc(new Pair(e.id, e.value)));
		return NativeHeap.alloc(pairs);
	}

	@Implementation
	protected static long new_c_vector_char__SWIG_0()
	{
		return NativeHeap.alloc(new ArrayList<String>());
	}

	@Implementation
	protected static long c_vector_char_size(long ptr, c_vector_char self)
	{
		return NativeHeap.<List<?>>get(ptr).size();
	}

	@Implementation
	protected static void c_vector_char_add(long ptr, c_vector_char self, String x, int length)
	{
		// Keeps at most length characters of x. A length past the end keeps all of x, and a
		// negative length makes substring throw.
		NativeHeap.<List<String>>get(ptr).add(x.substring(0, Math.min(length, x.length())));
	}

	@Implementation
	protected static String c_vector_char_get(long ptr, c_vector_char self, int i)
	{
		return NativeHeap.<List<String>>get(ptr).get(i);
	}

	@Implementation
	protected static void delete_c_vector_char(long ptr)
	{
		NativeHeap.free(ptr);
	}

	@Implementation
	protected static long new_c_vector_long__SWIG_0()
	{
		return NativeHeap.alloc(new ArrayList<Long>());
	}

	@Implementation
	protected static long c_vector_long_size(long ptr, c_vector_long self)
	{
		return NativeHeap.<List<?>>get(ptr).size();
	}

	@Implementation
	protected static void c_vector_long_add(long ptr, c_vector_long self, long x)
	{
		NativeHeap.<List<Long>>get(ptr).add(x);
	}

	@Implementation
	protected static long c_vector_long_get(long ptr, c_vector_long self, int i)
	{
		return NativeHeap.<List<Long>>get(ptr).get(i);
	}

	@Implementation
	protected static void c_vector_long_getArray(long ptr, c_vector_long self, long[] out)
	{
		List<Long> list = NativeHeap.get(ptr);
		for (int i = 0; i < list.size() && i < out.length; i++)
			out[i] = list.get(i);
	}

	@Implementation
	protected static void delete_c_vector_long(long ptr)
	{
		NativeHeap.free(ptr);
	}

	@Implementation
	protected static long new_c_vector_int__SWIG_0()
	{
		return NativeHeap.alloc(new ArrayList<Integer>());
	}

	@Implementation
	protected static void c_vector_int_add(long ptr, c_vector_int self, int x)
	{
		NativeHeap.<List<Integer>>get(ptr).add(x);
	}

	@Implementation
	protected static void delete_c_vector_int(long ptr)
	{
		NativeHeap.free(ptr);
	}

	@Implementation
	protected static long new_c_pair_long_char__SWIG_0()
	{
		// A new pair is always (0, empty string). Nothing in this class ever changes it.
		return NativeHeap.alloc(new Pair(0, ""));
	}

	@Implementation
	protected static long c_pair_long_char_first_get(long ptr, c_pair_long_char self)
	{
		return NativeHeap.<Pair>get(ptr).first;
	}

	@Implementation
	protected static void delete_c_pair_long_char(long ptr)
	{
		NativeHeap.free(ptr);
	}

	@Implementation
	protected static long new_c_vector_pair_long_char__SWIG_0()
	{
		return NativeHeap.alloc(new ArrayList<Long>());
	}

	@Implementation
	protected static long c_vector_pair_long_char_size(long ptr, c_vector_pair_long_char self)
	{
		return NativeHeap.<List<?>>get(ptr).size();
	}

	@Implementation
	protected static long c_vector_pair_long_char_get(long ptr, c_vector_pair_long_char self, int i)
	{
		return NativeHeap.<List<Long>>get(ptr).get(i);
	}

	@Implementation
	protected static void delete_c_vector_pair_long_char(long ptr)
	{
		for (long pair : NativeHeap.<List<Long>>get(ptr))
			NativeHeap.free(pair);
		// Also frees every pair handle the vector holds, so those pairs must not be deleted on
		// their own as well.
		NativeHeap.free(ptr);
	}
}
