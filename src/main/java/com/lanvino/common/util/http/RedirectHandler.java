package com.lanvino.common.util.http;

/**
 * Told the URL a request finally answered from, which differs from the requested URL after
 * redirects.
 */
public interface RedirectHandler {
	void urlUpdated(String aUrl);
}
