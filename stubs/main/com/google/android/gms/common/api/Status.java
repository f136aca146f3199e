// Plain stand-in for Google Play services' Status (part of the cast stand-in). Only the members
// this app uses.
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
