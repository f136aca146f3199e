// Plain stand-in for Google Play services' CastMediaControlIntent (part of the cast stand-in).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String applicationId) {
		return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
	}
}
