package com.lanvino.common.controller.contact.local;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries: once full, each put drops the entry used
 * least recently. Used to cache contact photos by contact id.
 */
public class CachedMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int mMaxEntries;

	public CachedMap(int aMaxEntries)
	{
		// true selects access order, so get moves an entry to the end and the eldest entry is the
		// one used least recently. 16 and 0.75 are the usual capacity and load factor.
		super(16, 0.75f, true);
		mMaxEntries = aMaxEntries;
	}

	@Override
	public synchronized V get(Object aKey)
	{
		return super.get(aKey);
	}

	@Override
	public synchronized V put(K aKey, V aValue)
	{
		return super.put(aKey, aValue);
	}

	@Override
	public synchronized V remove(Object aKey)
	{
		return super.remove(aKey);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> aEldest)
	{
		// Checked by put after each insertion, so one entry at most is dropped per put. With
		// aMaxEntries 0 the new entry itself is dropped and the map stays empty.
		return size() > mMaxEntries;
	}
}
