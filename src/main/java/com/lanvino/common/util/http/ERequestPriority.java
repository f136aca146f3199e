package com.lanvino.common.util.http;

import com.android.volley.Request.Priority;

/**
 * How urgently a request is needed: something the user waits on, something the visible UI needs
 * later, or background work.
 */
public enum ERequestPriority {
	/**
	 * Volley serves higher-priority requests first; equal priorities go in order of arrival.
	 */
	UIForeground(Priority.HIGH),
	UIBackground(Priority.NORMAL),
	Background(Priority.LOW);

	private final Priority mVolleyPriority;

	ERequestPriority(Priority aVolleyPriority) {
		mVolleyPriority = aVolleyPriority;
	}

	public Priority getVolleyPriority() {
		return mVolleyPriority;
	}
}
