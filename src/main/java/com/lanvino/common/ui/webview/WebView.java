package com.lanvino.common.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpRequestParams;

public class WebView extends android.webkit.WebView
{
	private final String LOG_TAG = "CustomWebView";
	private IController mController;
	private WebViewClient mWebViewClient;
	private IWebViewListener mWebViewListener;
	private boolean mPreparedToDestroy = false;
	/**
	 * This starts true and is cleared only at the end of the constructor, so isDestroyed reports
	 * true until construction completes. setController clears it again.
	 */
	private boolean mDestroyed = true;
	
	@SuppressLint("SetJavaScriptEnabled")
	public WebView(Context aContext, AttributeSet aAttributeSet)
	{
		super(aContext, aAttributeSet);
		
		// mController is still null here, so the client starts without a controller or SSL
		// setting; setController must be called afterwards to supply both.
		mWebViewClient = new WebViewClient(mController, this, aContext);
		this.setWebViewClient(mWebViewClient);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		this.requestFocus(View.FOCUS_DOWN);
		this.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
				}
				// Returning false leaves the touch to the WebView's own handling. Focus is
				// requested on press and release only when the view lacks it.
				return false;
			}
		});
		
		this.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				fireOnPageLoadProgress(newProgress);
			}
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				Log.d(LOG_TAG, "JS Console.log: Source " + consoleMessage.sourceId() + " Line " + consoleMessage.lineNumber() + " Message " + consoleMessage.message());
				// Returning true marks the message as handled, so it is logged only here.
				return true;
			}
		});
		
		mDestroyed = false;
	}
	
	/**
	 * IWebViewListener to be provided to allow this WebView to notify consumers of various status notifications
	 * such as Page Load Progress (such as to enable/disable load progress dialogs). If no listener is set, then
	 * notifications will not be provided.
	 * @param aWebViewListener The listener to notify
	 */
	public void setWebViewListener(IWebViewListener aWebViewListener)
	{
		mWebViewListener = aWebViewListener;
	}
	
	/**
	 * Set the IController that provides the connectivity connection info and settings, which are used to determine
	 * whether to display custom error pages when unable to connect to server etc.
	 * @param aController The IController containing connectivity service
	 */
	public void setController(IController aController)
	{
		mController = aController;
		mWebViewClient.setController(mController);
		mDestroyed = false;
	}
	
	/**
	 * Set the page title shown on the error page
	 * @param aPageTitle The page title
	 */
	public void setPageTitle(String aPageTitle)
	{
		mWebViewClient.setPageTitle(aPageTitle);
	}

	/**
	 * Loads a new URL in the web view
	 * @param aUrl The url to load 
	 */
	public void refreshUrl(String aUrl)
	{
		// Report 1% progress so the IWebViewListener learns that loading has begun.
		fireOnPageLoadProgress(1);
		
		mWebViewClient.refreshUrl(aUrl);
	}
	
	/**
	 * Notifies the IWebViewListener that page loading has reached a certain percent complete
	 * @param progress The progress, between 0 to 100%
	 */
	public void fireOnPageLoadProgress(int progress) 
	{
		if (mWebViewListener != null)
		{
			mWebViewListener.onPageLoadProgress(progress);
		}
	}
	
	/**
	 * Notifies the IWebViewListener that page loading has started and is in progress. At the
	 * very least, this will not provide a page title
	 * @param aUrl The Url for the page that started loading
	 */
	public void fireOnPageStarted(String aUrl) 
	{
		if (mWebViewListener != null)
		{
			mWebViewListener.onPageStarted(aUrl);
		}
	}
	
	
	/**
	 * Notifies the IWebViewListener that page loading has finished and all HTML has been loaded
	 * @param aUrl The url that was loaded
	 * @param aTitle The title of the page that was loaded
	 */
	public void fireOnPageFinished(String aUrl, String aTitle) 
	{
		if (mWebViewListener != null)
		{
			mWebViewListener.onPageFinished(aUrl, aTitle);
		}
	}
	
	/*
	 * Notifies the IWebViewListener that page loading has failed
	 */
	public boolean fireOnPageError() 
	{
		// True means the consumer handled the error itself, and WebViewClient.showErrorPage then
		// skips its own page.
		return (mWebViewListener != null) ? mWebViewListener.onPageError() : false;
	}
	
	/*
	 * Notifies the IWebViewListener that a HTTP Authentication is required to load the page
	 */
	public HttpRequestParams handleHTTPAuth(String aUrl) 
	{
		// A null result makes the client show its error page instead of retrying with credentials.
		return (mWebViewListener != null) ? mWebViewListener.handleHTTPAuth(aUrl) : null;
	}
	
	/*
	 * Notifies the IWebViewListener that the URL is about to get loaded in view. If
	 * the URL should not get loaded, it would be because the consumer is actually intercepting
	 * the url as a special command. 
	 * 
	 * @param aUrl The full url that is about to get displayed in the page.
	 */
	public boolean shouldOverrideUrlLoading(String aUrl)
	{
		// Without a listener nothing is intercepted, and the client goes on with its own loading.
		return (mWebViewListener != null) ? mWebViewListener.shouldOverrideUrlLoading(aUrl) : false;
	}
	
	public void prepareForDestroy() {
		// This guard detaches the client's request listeners only once, whether this is called
		// directly or through destroy.
		if (!mPreparedToDestroy) {
			mWebViewClient.destroy();
			mPreparedToDestroy = true;
		}
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		prepareForDestroy();
		// From here isDestroyed returns true, which the client's response callbacks check before
		// loading anything into the view.
		mDestroyed = true;
	}
	/*
	 * Gets the current url loaded
	 */
	@Override
	public String getUrl()
	{
		return mWebViewClient.getUrl();
	}

	public boolean isDestroyed()
	{
		return mDestroyed;
	}
	
	public void onUrlRedirect(String aNewUrl) {
		if (mWebViewListener != null) {
			mWebViewListener.onRedirect(aNewUrl);
		}
	}
}
