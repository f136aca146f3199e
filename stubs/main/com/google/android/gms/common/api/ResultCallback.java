// Plain stand-in for Google Play services' ResultCallback (part of the cast stand-in).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
