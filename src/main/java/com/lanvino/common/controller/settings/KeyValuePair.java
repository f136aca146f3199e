package com.lanvino.common.controller.settings;

/**
 * A key with its value; the element form of key/value settings and a pair handed between threads.
 */
public class KeyValuePair<K, V>
{
	private K mKey;
	private V mValue;

	public KeyValuePair(K key, V value)
	{
		mKey = key;
		mValue = value;
	}

	public K getKey()
	{
		return mKey;
	}

	public V getValue()
	{
		return mValue;
	}

	@Override
	public String toString()
	{
		// Either part may be null and then prints as "null"; key "a" with value 1 gives "a=1".
		return mKey + "=" + mValue;
	}
}
