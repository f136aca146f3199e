package com.lanvino.common.ui.webview;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Consumer of the status notifications of a custom WebView: page load progress, start, finish and
 * failure, HTTP authentication, URL interception and redirects.
 */
public interface IWebViewListener
{
	/**
	 * @param aProgress page load progress, from 0 to 100%
	 */
	public void onPageLoadProgress(int aProgress);

	public void onPageStarted(String aUrl);

	/**
	 * aTitle is the title of the loaded page.
	 */
	public void onPageFinished(String aUrl, String aTitle);

	/**
	 * @return true when the listener handled the error itself, so that the default error page is
	 *         not shown
	 */
	public boolean onPageError();

	/**
	 * @return the request parameters (with credentials) to load the page again, or null when no
	 *         authentication can be given
	 */
	public HttpRequestParams handleHTTPAuth(String aUrl);

	/**
	 * @return true when the listener intercepts the URL, so that it is not loaded
	 */
	public boolean shouldOverrideUrlLoading(String aUrl);

	/**
	 * aNewUrl is the target of the redirect.
	 */
	public void onRedirect(String aNewUrl);
}
