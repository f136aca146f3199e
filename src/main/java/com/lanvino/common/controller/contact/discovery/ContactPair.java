/*
 * A delta entry pairing a number with its change type; equality, hash and ordering use the number
 * alone, so a set keeps one entry per number and the first type added for it stays.
 */
package com.lanvino.common.controller.contact.discovery;

import android.util.Pair;

public class ContactPair extends Pair<String, ContactDiscoveryController.EDeltaType> implements Comparable<ContactPair> {
	public ContactPair(String first, ContactDiscoveryController.EDeltaType second) {
		super(first, second);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (super.equals(o)) {
			result = true;
		}
		else if (o instanceof ContactPair) {
			ContactPair p = (ContactPair) o;
			
			result = this.first.equals(p.first);
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return "Number: " + this.first + " | Type: " + this.second;
	}
	
	@Override
	public int compareTo(ContactPair another) {
		return this.first.compareTo(another.first);
	}
	
	@Override
	public int hashCode() {
		return this.first.hashCode();
	}
}
