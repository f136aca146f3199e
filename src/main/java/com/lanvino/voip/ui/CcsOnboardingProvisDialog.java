/*
 * Full-screen, non-cancelable provisioning dialog that hosts an onboarding web page and connects
 * it to the app. It loads either the configured onboarding URL or a bundled connecting page,
 * depending on the external-onboarding setting. It also exposes a JavaScript interface named
 * AndroidLink. When the configured URL finishes loading in truncated mode, stored credentials and
 * a CTN value are injected through a JavaScript login call. Intercept-scheme links, and other URLs
 * during external onboarding, go to outside activities; BACK either exits the app or restarts the
 * provisioning manager's login flow.
 */
package com.lanvino.voip.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.Map;

public class CcsOnboardingProvisDialog extends ProvisDialogBase implements IWebViewListener
{
	private TextView 		mTvProvisLoginErr;
	private WebView 		mWebView;
	
	private ProvisioningDialogMgr mProvDlgMgr;

	/**
	 * While true, credentials are injected when the onboarding page finishes loading; BACK clears
	 * it before login restarts.
	 */
	private boolean mTruncated;
	/**
	 * Caller-supplied values; only the CTN entry is read, as the third login argument, and a
	 * missing entry becomes an empty string.
	 */
	private Map<String, String> mParameters;
	/**
	 * The configured URL, read once in _create; shouldOverrideUrlLoading compares against it even
	 * when the bundled page was loaded instead.
	 */
	private String mOnboardingUrl;
	
	public CcsOnboardingProvisDialog( MainActivity mainActivity, ProvisioningDialogMgr manager,
			boolean truncated, Map<String, String> parameters ) {
		super(mainActivity, R.style.ThemeBorderLessDialog);
		mProvDlgMgr = manager;
		mTruncated = truncated;
		mParameters = parameters;
		
		// The whole view is built during construction and reads mLoginError from the base class.
		_create();
	}
	
	private void _create()
	{
		// The title feature must be requested before setContentView, or the window framework
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View layout = View.inflate(mMainActivity, R.layout.ccs_onboarding_provis_dlg, null);

		// The minimum size is the display size in pixels, so the borderless dialog covers the
		// screen.
		final int screenHeight = mMainActivity.getResources().getDisplayMetrics().heightPixels;
		final int screenWidth = mMainActivity.getResources().getDisplayMetrics().widthPixels;
		layout.setMinimumHeight(screenHeight);
		layout.setMinimumWidth(screenWidth);
		
		this.setContentView(layout);
		this.setCancelable(false);
		
        mOnboardingUrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.UrlToOnboardingWebPage);
        final JavaScriptInterface androidLink = new JavaScriptInterface( mMainActivity.getApplicationContext(), mOnboardingUrl );

		mWebView = (WebView) this.findViewById(R.id.webView_ccsOnboarding);
		mTvProvisLoginErr = (TextView) this.findViewById(R.id.tvProvisLoginError_ccsOnboarding);
		
		// The error text appears only when mLoginError is non-empty; refresh repeats this same
		// check.
		if ( TextUtils.isEmpty(mLoginError) ) {
			mTvProvisLoginErr.setVisibility(View.GONE);
		} else {
			mTvProvisLoginErr.setText(mLoginError);
			mTvProvisLoginErr.setVisibility(View.VISIBLE);
		}
		
		mWebView.setController(BriaVoipService.Instance().GetController());
		mWebView.setWebViewListener(this);
		// Clearing the cache means the page is fetched again each time the dialog is built.
		mWebView.clearCache(true);
		// Page scripts reach this object as window.AndroidLink.
		mWebView.addJavascriptInterface(androidLink, "AndroidLink");

		final boolean bExternOnBoarding = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ExternalOnboarding);
		// This local variable shadows the field: the field keeps the configured URL, while this
		// value may be the bundled page.
		String mOnboardingUrl = bExternOnBoarding? this.mOnboardingUrl: mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage);
 		Log.i("CcsOnboardProvisDlg", "UrlToOnboardingWebPage=" + mOnboardingUrl);
		mWebView.loadUrl( mOnboardingUrl );
	}
	
	@Override
	ProvisDialogBase refresh()
	{
		// Re-applies the login error, reloads the current page and returns this same dialog
		// instance.
		Log.d("CcsOnboardProvisDlg", "CcsOnbardProvisDlg::refresh() called");
		if ( TextUtils.isEmpty(mLoginError) ) {
			mTvProvisLoginErr.setVisibility(View.GONE);
		} else {
			mTvProvisLoginErr.setText(mLoginError);
			mTvProvisLoginErr.setVisibility(View.VISIBLE);
		}		
		
		mWebView.reload();
		
		return this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Held-key repeats skip this branch and fall through to the default key handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
			Log.d("CcsOnboardProvisDlg", "CcsOnbardProvisDlg::onKeyDown() pressed BACK key");
			final boolean bForceOnboarding = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.OnboardingForce);
			final boolean bExternalOnboarding = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ExternalOnboarding);
			final boolean bOnboardingInProgress = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.OnboardingInProgress);
			// Cases: forced onboarding exits the app. Otherwise, if onboarding is either not in
			// progress or not external, the flag is cleared, the dialog closes and login restarts.
			// If external onboarding is in progress, the key is consumed with no action.
			if ( bForceOnboarding ) {
				exitApp();
			} else if ( !bOnboardingInProgress || !bExternalOnboarding ) {
				mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.OnboardingInProgress, Boolean.valueOf(false));
				dismiss();
				// Cleared after dismiss so that any later page finish skips the credential
				// injection.
				mTruncated = false;
				mProvDlgMgr.doProvisioningLogin();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPageLoadProgress(int aProgress) {
	}

	@Override
	public void onPageStarted(String aUrl) {
	}

	@Override
	public void onPageFinished(String aUrl, String title) {
        ISettingsUiCtrlActions tSettings = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        // Injection needs an exact string match with the configured URL plus truncated mode, so a
        // redirect to a different URL skips it.
        if ( aUrl.equals(tSettings.getStr(ESetting.UrlToOnboardingWebPage))
        		&& mTruncated ) {
        	final String username = tSettings.getStr(ESetting.ProvisioningUsername);
        	final String password = tSettings.getStr(ESetting.ProvisioningPassword);
        	String tempPass = mParameters.get("CTN");
        	String ctnOrPass = tempPass == null ? "" : tempPass;
        	// Each value is escaped so a quote cannot end the JavaScript string early; for example
        	// O'Neil becomes O\'Neil. A null username or password comes back as null and is
        	// written as the text null.
        	mWebView.loadUrl("javascript:login('" + _jsEscape(username) + "','" + _jsEscape(password) + "','" + _jsEscape(ctnOrPass) + "')");
        }
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String _jsEscape(String aValue) {
		if ( aValue == null ) {
			return null;
		}
		// Backslashes are doubled first; doing this later would also double the backslashes just
		// added before quotes and line breaks.
		return aValue.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public boolean onPageError() {
		// Any load error replaces the content with the bundled failure page.
		mWebView.loadUrl( mMainActivity.getResources().getString(R.string.LocalFailedToConnectHtmlPage) );
		return true;
	}

	@Override
	public HttpRequestParams handleHTTPAuth(String aRealm) {
		// No credentials are supplied for HTTP authentication challenges.
		return null;
	}

	@Override
	public boolean shouldOverrideUrlLoading(String aUrl) {
		
		// True is returned only when the URL was passed to startActivity, even if no activity
		// could handle it.
		boolean onboard = false;
    	Uri uri = null;
    	String protocol = null;
    	// A URL that cannot be parsed, or one without a scheme, leaves uri or protocol null, and
    	// the method returns false.
    	try {
    		uri = Uri.parse(aUrl);
    		protocol = uri.getScheme();
    	} catch(Exception e) {
    		Log.w("CcsOnboardProvisDlg", "WebViewClient - not a link: " + aUrl);    		
    	}
        if (uri != null && protocol != null) {
        	final boolean cpcprov = mMainActivity.getResources().getString(R.string.UrlSchemeToIntercept).equalsIgnoreCase(protocol);
        	final boolean bExternOnBoarding = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ExternalOnboarding);
        	// Example: with external onboarding on, any URL other than the configured one
        	// (compared case-insensitively) opens outside; with it off, only the intercept scheme
        	// does.
        	if ( cpcprov || (bExternOnBoarding && !aUrl.equalsIgnoreCase(mOnboardingUrl)) ) {
        		Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		try {
        			mMainActivity.startActivity(i);
        		} catch(ActivityNotFoundException e) {
        			Log.w("CcsOnboardProvisDlg", "No activity found to handle url: " + aUrl);
        		}
    			onboard = true;
        	}
        }		
		
		return onboard;
	}

	@Override
	public void onRedirect(final String aRedirect) {
	}

	// Member accessors
	public boolean isTruncated() {
		return mTruncated;
	}

}
