// Plain stand-in for Google Play services' Result (part of the cast stand-in): the outcome of an
// API call. Only the members this app uses.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
