// Plain stand-in for Google Play services' ApplicationMetadata (part of the cast stand-in): the
// receiver application running on a cast device.
package com.google.android.gms.cast;

public class ApplicationMetadata {
	private final String mName;

	public ApplicationMetadata(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
