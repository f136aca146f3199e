/*
 * Shows one web page inside the app's own WebView as a settings-group screen. The page loads in
 * onCreate when a URL was given; the one-argument constructor passes none, so that screen stays
 * blank and refresh does nothing. While loading a progress bar shows; when a page finishes, its
 * URL and title go to the call management and E911 UI controllers, whichever exist. Back steps
 * through the page history and, at its start, asks the web view UI controller to remove this
 * screen; HTTP authentication requests get the provisioning username and password from settings.
 */
package com.lanvino.voip.ui.customWebview;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

/**
 * Details screen showing one call management page (a web page of the operator's portal) in the
 * custom WebView. Finished pages are reported to the call management and E911 controllers, which
 * read the rule and address state from the page title.
 */
public class CustomWebViewScreen extends BaseScreen implements IWebViewListener {
	private static final String LOG_TAG = "CustomWebViewScreen";

	private WebView mWebView;
	private ProgressBar mProgress;
	private String mUrl;

	/**
	 * The constructor the screen manager uses; such a screen has no page to show.
	 */
	public CustomWebViewScreen(MainActivity mainActivity) {
		// An empty title, not null, so the title views are given a string.
		this(mainActivity, null, "");
	}

	public CustomWebViewScreen(MainActivity mainActivity, String url, String title) {
		super(mainActivity);
		mUrl = url;
		mWebView = (WebView) getScreenLayout().findViewById(R.id.custom_webview);
		mProgress = (ProgressBar) getScreenLayout().findViewById(R.id.custom_webview_progress);
		((TextView) getScreenLayout().findViewById(R.id.custom_webview_title)).setText(title);
		// The web view needs the service's controller, so the service instance must exist when the
		// screen is built.
		mWebView.setController(BriaVoipService.Instance().GetController());
		mWebView.setWebViewListener(this);
		mWebView.setPageTitle(title);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.custom_webview_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CustomWebViewScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		if (mUrl != null) {
			mWebView.refreshUrl(mUrl);
		}
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}

	/**
	 * Loads the page shown (or the screen's own page) again.
	 */
	public void refresh() {
		if (!mWebView.isDestroyed() && mUrl != null) {
			// The page currently shown, which may have been reached by links or redirects, comes
			// before the starting URL; the starting URL serves only while the view has none.
			mWebView.refreshUrl(mWebView.getUrl() != null ? mWebView.getUrl() : mUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts, so holding the key does not pop several pages or close
		// the screen at once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				getMainActivity().getUIController().getWebViewUICBase().getUICtrlEvents().removeWebView(getMainActivity(), this);
			}
			// Back is consumed in both branches, so the base screen never sees it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState savedState) {
	}

	// IWebViewListener

	@Override
	public void onPageLoadProgress(int aProgress) {
		// Values below 100 keep the bar visible; 100 hides it, as do a finished page and an error.
		mProgress.setVisibility(aProgress < 100 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPageStarted(String aUrl) {
	}

	@Override
	public void onPageFinished(String aUrl, String aTitle) {
		Log.d(LOG_TAG, "Page finished: " + aUrl);
		mProgress.setVisibility(View.GONE);
		// The activity or any of these controllers may be missing, and then nothing is reported.
		IUIController uiController = getMainActivity() != null ? getMainActivity().getUIController() : null;
		if (uiController != null) {
			if (uiController.getCallManagementUICBase() != null) {
				uiController.getCallManagementUICBase().getUICtrlEvents().webViewFinishedLoading(aUrl, aTitle);
			}
			if (uiController.getE911AddressManagementUICBase() != null) {
				uiController.getE911AddressManagementUICBase().getUICtrlEvents().webViewFinishedLoading(aUrl, aTitle);
			}
		}
	}

	@Override
	public boolean onPageError() {
		mProgress.setVisibility(View.GONE);
		return false;
	}

	/**
	 * The portal pages take the provisioning credentials.
	 */
	@Override
	public HttpRequestParams handleHTTPAuth(String aUrl) {
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// The credentials are read on each request, so changed provisioning settings take effect
		// on the next authentication.
		return HttpAuthUtil.getRogersHTTPAuthParams(aUrl, settings.getStr(ESetting.ProvisioningUsername), settings.getStr(ESetting.ProvisioningPassword));
	}

	@Override
	public boolean shouldOverrideUrlLoading(String aUrl) {
		return false;
	}

	@Override
	public void onRedirect(String aNewUrl) {
	}
}
