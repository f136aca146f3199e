/*
 * Hosts a single WebView that loads the URL passed in the intent's "webview_url" extra, with
 * JavaScript and zoom controls on; the plain WebViewClient keeps followed links inside the view
 * instead of handing them to a browser. Back first walks the view's history and leaves the
 * activity only when there is none.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.util.Log;
import com.facebook.android.R;

/**
 * Shows the web page given in the "webview_url" extra (the extra settings item of the More
 * screen), keeping links inside the view.
 */
public class WebViewActivity extends Activity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		mWebView = (WebView) findViewById(R.id.webview_activity_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new WebViewClient());

		// Without extras or without that key nothing loads and the view stays blank.
		String url = getIntent().getExtras() != null ? getIntent().getExtras().getString("webview_url") : null;
		Log.d("WebViewActivity", "Opening URL '" + url + "'");
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
