// Plain stand-in for Google Play services' CastDevice (part of the cast stand-in): a cast device
// as read from a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
	public static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_FRIENDLY_NAME";

	private final String mFriendlyName;

	private CastDevice(String friendlyName) {
		mFriendlyName = friendlyName;
	}

	public static CastDevice getFromBundle(Bundle extras) {
		return extras == null ? null : new CastDevice(extras.getString(EXTRA_FRIENDLY_NAME));
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}
}
