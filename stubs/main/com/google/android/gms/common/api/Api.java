// Plain stand-in for Google Play services' Api (part of the cast stand-in): names an API that a
// GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api<O> {
	private final String mName;

	public Api(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
