/*
 * Fetches pages for the owning custom WebView through the shared HTTP request manager and injects
 * the returned HTML with loadDataWithBaseURL, rather than letting the view load http URLs itself.
 * Link taps pass through shouldOverrideUrlLoading: the owning view's listener may intercept them,
 * http-prefixed links are fetched through the manager, file links load directly, and other schemes
 * go to a system activity. The success, error, auth-error and redirect callbacks report back
 * through the owning view's fire and notify methods, and failures show an asset-based error page
 * unless the listener handles them. mUrl and mShowingErrorPage are shared by all these paths, and
 * destroy detaches the listeners of the cached request for mUrl.
 */
package com.lanvino.common.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.http.RedirectHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class WebViewClient extends android.webkit.WebViewClient
{
	/**
	 * Last URL requested or navigated to; used by getUrl, by destroy's cache lookup and as the
	 * fallback retry URL on the error page.
	 */
	private String mUrl;
	private WebView mWebView;
	private Context mContext;
	private IController mController;
	/**
	 * Set while the error page is shown so onPageFinished does not report that page's load as a
	 * finished page; cleared when a real response or navigation goes ahead.
	 */
	private boolean mShowingErrorPage = false;
	private String mPageTitle = "";
	/**
	 * Boxed so null means the setting was never read; onReceivedSslError treats null as verify.
	 */
	private Boolean mVerifySsl;
	
	public WebViewClient(IController aController, WebView aWebView, Context aContext)
	{
		mController = aController;
		mContext = aContext;
		mWebView = aWebView;
		// The owning WebView builds this client before its own controller is set, so it passes
		// null here and the setting is read later in setController.
		if (aController != null) {
			final ISettingsCtrlActions events = mController.getSettingsCtrl().getEvents();
			mVerifySsl = events.getBool(ESetting.VerifyHttpsCert);
		}
	}
	
	/*
	 * Explicitly sets the controller, such as when WebView is created then controller is set later.
	 */
	public void setController(IController aController)
	{
		mController = aController;
		final ISettingsCtrlActions events = mController.getSettingsCtrl().getEvents();
		mVerifySsl = events.getBool(ESetting.VerifyHttpsCert);
	}
	
	/**
	 * Set the page title shown on the error page
	 * @param aPageTitle The page title
	 */
	public void setPageTitle(String aPageTitle)
	{
		mPageTitle = aPageTitle;
	}
	
	/*
	 * Get the currently loaded url
	 */
	public String getUrl() 
	{
		return mUrl;
	}
	
	/*
	 * Loads a new URL
	 */
	public void refreshUrl(String aUrl)
	{
		mUrl = aUrl;
		
		// Reuses an in-flight request for the same URL: a new GET is issued only when none is
		// cached or the cached one has already delivered, so repeated refreshes of a loading URL
		// don't queue duplicates.
		final HttpRequestManager.CachedRequest<String> cachedRequest = HttpRequestManager.getInstance(mController).cachedStringRequest(aUrl);
		if (cachedRequest == null || cachedRequest.mRequest == null ||	// No cached request for this URL or request is null or 
			cachedRequest.mRequest.hasHadResponseDelivered()) 			// request has already had its response delivered
		{
			HttpRequestParams reqParams = HttpRequestManager.newGetParams(aUrl, ERequestPriority.UIForeground);
			HttpRequestManager.getInstance(mController).newRequest(reqParams, SuccessListener(aUrl), ErrorListener(aUrl), RedirectListener());
		}
	}
	
	/*
	 * Notifies the WebViewClient that it's about to be destroyed
	 */
	public void destroy()
	{
		//We don't want a dead web view client to do anything
		final HttpRequestManager.CachedRequest<String> cachedRequest = HttpRequestManager.getInstance(mController).cachedStringRequest(mUrl);
		// Clearing the wrapped listeners keeps a pending response for mUrl from acting on this
		// client after destroy; requests cached under other URLs keep their listeners.
		if (cachedRequest != null && cachedRequest.mRequest != null)
		{
			cachedRequest.mSuccessListener.setListener(null);
			cachedRequest.mErrorListener.setListener(null);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
	{
		// The consumer gets the first say; true means the URL is neither loaded nor fetched here.
		if (mWebView.shouldOverrideUrlLoading(url))
		{
			// consumer is intercepting and overriding URL loading. 
			return true;
		}
		else if (url != null)
		{
			Uri uri = Uri.parse(url);
			// Lowercasing makes the check case-insensitive, and startsWith("http") matches "https"
			// too.
			String scheme = uri.getScheme().toLowerCase(Locale.getDefault());
			if (scheme.startsWith("http") || scheme.startsWith("file")) 
			{
				// Store the last page being displayed in the web view
				mUrl = url;
				
				// Online means the connectivity controller reports a connection type; a null type
				// shows the error page without attempting any request.
				boolean reallyOnline = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType() != null;
				if (!reallyOnline)
				{
					showErrorPage(view);
				}
				else
				{
					// Indicate that page load has started
					mWebView.fireOnPageLoadProgress(15);
					// Only http-prefixed schemes go through the request manager, whose response
					// SuccessListener injects; file URLs load directly in the view.
					if (uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http"))
					{
						HttpRequestParams reqParams = HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground);
						HttpRequestManager.getInstance(mController).newRequest(reqParams, SuccessListener(url), ErrorListener(url), RedirectListener());
					}
					else
					{
						mWebView.loadUrl(mUrl);
					}
					mShowingErrorPage = false;	
				}
			}
			else
			{
				// For schemes we don't know how to deal with internally, let the system resolve it.
				try
				{
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				catch (ActivityNotFoundException e)
				{
					Log.e("CustomWebViewClient", "No activity found to handle url: " + url);
				}
			}
			
			// Every non-null URL is handled or handed off above, so true stops WebView from
			// loading it itself.
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon)
	{
		Log.d("CustomWebViewClient", "Page Started: url: " + url);
		mWebView.fireOnPageStarted(url);
	}
	
	@Override
	public void onPageFinished(android.webkit.WebView view, String url)
	{
		Log.d("CustomWebViewClient", "Page Finished: url: " + url);
		if (!mShowingErrorPage)
		{
			mWebView.fireOnPageFinished(url, view.getTitle());
		}
	}

	@Override
	public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error)
	{
		// A null setting counts as verifying, so the error page is shown; only an explicit false
		// proceeds past the certificate error.
		if (mVerifySsl == null || mVerifySsl)
		{
			showErrorPage(view);
		}
		else
		{
			handler.proceed();
		}
	}

	/**
	 * readLine strips line terminators, so the joined result has no line breaks.
	 */
	private String readStreamToString(InputStream aStream) throws Exception
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(aStream));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null)
	    {
	      sb.append(line);
	    }

	    aStream.close();
	    return sb.toString();
	}
	
	public void showErrorPage(android.webkit.WebView view) 
	{
		// True from the listener means it handled the failure and nothing is loaded here; with no
		// listener the owning view returns false and the built-in page is shown.
		if (!mWebView.fireOnPageError()) {
			Log.d("CustomWebViewClient", "Displaying custom WebView error page");
			
			mShowingErrorPage = true;
			// Inline fallback used when the asset can't be read; baseUrl then stays null.
			String data = "<html><body>Could not access url: " + view.getUrl() + "<br><a href=" + view.getUrl() + ">RETRY</a></body></html>";
			String mimeType = "text/html";
			String encoding = "utf-8";
			String baseUrl = null;
			try
			{
				Context context = view.getContext();
				InputStream is = context.getResources().getAssets().open("customwebview/AndroidBRIAClientErrorPage.html");
				data = readStreamToString(is);
				data = data.replace("${PAGE_TITLE}", mPageTitle);
				
				// The retry link targets the view's current URL, or mUrl when the view reports
				// none.
				if (view != null && view.getUrl() != null) {
					data = data.replace("${RETRY_URL}", view.getUrl());
				}
				else {
					data = data.replace("${RETRY_URL}", mUrl);
				}
				// Lets the asset page resolve relative resources from its own assets folder.
				baseUrl = "file:///android_asset/customwebview/"; 
			}
			catch(Exception e)
			{
				Log.e("CustomWebViewClient", "Cannot retrieve error page, exception: " + e.getMessage());
			}
			
			// The last argument is the history URL, so the history entry keeps the address that
			// failed.
			view.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, view.getUrl());
		}
	}
	
	private Response.Listener<String> SuccessListener(final String aUrl)
	{
		return new Response.Listener<String>() {
			// Captured per request and shadowing the outer mUrl, so a late response is injected
			// under the URL it was fetched for even if mUrl has changed since.
			private String mUrl = aUrl;
			@Override
			public void onResponse(String response) {
				// An empty or null body is treated as a failure.
				if (!TextUtils.isEmpty(response))
				{
					if (!mWebView.isDestroyed()) {
						// Using the page's URL as base and history URL makes relative links in the
						// fetched HTML resolve against that address.
						mWebView.loadDataWithBaseURL(mUrl, response, "text/html", "UTF-8", mUrl);
					}
					mShowingErrorPage = false;
				}
				else
				{
					showErrorPage(mWebView); // error response
				}
			}
		};
	}
	
	private Response.ErrorListener ErrorListener(final String aUrl)
	{
		return new Response.ErrorListener() {
			private String mUrl = aUrl;
			@Override
			public void onErrorResponse(VolleyError error) {
				// Integer division picks the 4xx range, e.g. 401/100 = 4; the listener may return
				// credentials for one retry, whose failure goes to AuthErrorListener so it is not
				// asked again.
				if(error.networkResponse != null && error.networkResponse.statusCode/100 == 4) // 4xx client error
				{
					HttpRequestParams reqParams = mWebView.handleHTTPAuth(mUrl);
					if (reqParams != null)
					{
						HttpRequestManager.getInstance(mController).newRequest(reqParams, SuccessListener(mUrl), AuthErrorListener(), RedirectListener());
					} 
					else
					{
						if (!mWebView.isDestroyed()) {
							showErrorPage(mWebView);
						}
					}
				}
				else{
					if (!mWebView.isDestroyed()) {
						showErrorPage(mWebView); // error response
					}	
				}
			}	
		};
	}
	
	private Response.ErrorListener AuthErrorListener()
	{
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
				if (!mWebView.isDestroyed()) {
					showErrorPage(mWebView); // error response (Auth failed)
				}
			}
		};
	}
	
	/**
	 * Redirects are passed to the owning view so its listener sees the new URL; mUrl is not
	 * updated here.
	 */
	private RedirectHandler RedirectListener()
	{
		return new RedirectHandler() {
			@Override
			public void urlUpdated(String aUrl) {
				if (!mWebView.isDestroyed()) {
					mWebView.onUrlRedirect(aUrl);
				}
			}
		};
	}
}
