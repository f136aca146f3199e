/*
 * Builds TrieWrapperWrapper tries from id, key and flag triples, then checks prefix and exact
 * lookups by the ids they return. A flag argument selects which stored forms of a key are
 * searched.
 */
package com.lanvino.common.suainterface;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrieWrapperWrapperTest
{
	/**
	 * Arguments must come in triples of Integer id, String key and Integer flag; a count that is
	 * not a multiple of three runs past the array's end. The same keys vector is passed to set
	 * twice.
	 */
	private static TrieWrapperWrapper trie(Object... idKeyFlag)
	{
		c_vector_long ids = new c_vector_long();
		c_vector_char keys = new c_vector_char();
		c_vector_int flags = new c_vector_int();
		for (int i = 0; i < idKeyFlag.length; i += 3)
		{
			ids.add((Integer)idKeyFlag[i]);
			// Each key is added together with its own character length.
			keys.add((String)idKeyFlag[i + 1], ((String)idKeyFlag[i + 1]).length());
			flags.add((Integer)idKeyFlag[i + 2]);
		}
		TrieWrapperWrapper trie = new TrieWrapperWrapper();
		trie.set(ids, keys, keys, flags);
		return trie;
	}

	/**
	 * Copies the native vector into a long array so the ids compare as text, for example [0, 1].
	 */
	private static String ids(c_vector_long v)
	{
		long[] a = new long[(int)v.size()];
		v.getArray(a);
		return java.util.Arrays.toString(a);
	}

	@Test
	public void findsByPrefixAndMissesAbsentKeys()
	{
		TrieWrapperWrapper names = trie(0, "ann", 2, 1, "anna", 2, 2, "lee", 2, 1, "lee", 2);

		// The prefix an matches ann (id 0) and anna (id 1). With the last argument at 1, as in the
		// next-but-one check, only id 0 comes back, so that argument caps the number of results
		// and -1 leaves it uncapped.
		assertEquals("[0, 1]", ids(names.prefix("an", 2, -1)));
		// Two ids share the key lee, and both are returned, id 2 first.
		assertEquals("[2, 1]", ids(names.prefix("lee", 2, -1)));
		assertEquals("[0]", ids(names.prefix("an", 2, 1)));
		assertEquals("[]", ids(names.prefix("bo", 2, -1)));
		assertEquals("[0]", ids(names.lookup("ann", 2)));
		// lookup needs the whole key; an is only a prefix of ann.
		assertEquals("[]", ids(names.lookup("an", 2)));
	}

	@Test
	public void selectsFormsByFlag()
	{
		// The phone forms of ContactsController: 1 raw, 2 formatted, 4 lookup, 8 and up national parts
		TrieWrapperWrapper numbers = trie(7, "+1 604-555-0100", 1, 7, "(604) 555-0100", 2, 7, "+16045550100", 4, 7, "6045550100", 16,
					8, "6045550199", 4);

		assertEquals("[7]", ids(numbers.lookup("+16045550100", 4)));
		// The lookup form is stored under flag 4, so asking for flag 2 finds nothing.
		assertEquals("[]", ids(numbers.lookup("+16045550100", 2)));
		// Negative flags match more than one form: -8 finds the form stored with 16, and -1 below
		// finds id 8's form stored with 4.
		assertEquals("[7]", ids(numbers.lookup("6045550100", -8)));
		assertEquals("[8]", ids(numbers.lookup("6045550199", -1)));
		// Under -8, only 6045550100 (flag 16) starts with 604; 6045550199 carries flag 4 and is
		// skipped.
		assertEquals(1, numbers.prefixWithValue("604", -8, 10).size());
		assertEquals("(604) 555-0100", numbers.get(7, 2).get(0));
		// With -1, all four stored forms of id 7 come back.
		assertEquals(4, numbers.get(7, -1).size());
	}
}
