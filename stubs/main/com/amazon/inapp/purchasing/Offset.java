// Stand-in for the Amazon in-app purchasing SDK (billing service, not rebuilt): a position in the
// purchase updates. Only the members this app uses.
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	public Offset(String value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
