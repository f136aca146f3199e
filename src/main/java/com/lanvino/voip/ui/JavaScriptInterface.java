package com.lanvino.voip.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.widget.Toast;

import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;

public class JavaScriptInterface {
	private Context context;

	public JavaScriptInterface(Context context, String urlForReverting) {
		this.context = context;
		// Cookies are reverted only when a URL is given. The single-argument constructor never
		// touches cookies.
		if (urlForReverting != null) {
			revertCookies(urlForReverting);
		}
	}

	public JavaScriptInterface(Context context) {
		this.context = context;
	}

	public String getSavedCookies(String URL) {
		return BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().getSavedCookies();
	}

	public void saveAllCookies(String URL) {
		BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().saveAllCookies(URL, context);
	}

	public boolean revertCookies(String URL) {
		return BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().revertCookies(URL, context);
	}

	public void removeAllCookies() {
		BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().removeAllCookies();
	}

	/**
	 * It stores the key and value in key-value storage from which it is
	 * available from JS as
	 * 
	 * <pre>
	 * {@code
	 * var returned_str = window.javascriptinterface.getParameter('my_key');
	 * alert('returned_str = '+returned_str);
	 * }
	 * </pre>
	 * 
	 * @param key
	 *            parameter name
	 * @param value
	 *            of parameter
	 */

	public void saveParameter(String key, String value) {
		// Both key and value are trimmed, and getParameter trims its key too, so " my_key " and
		// "my_key" address the same entry. A null key or value throws NullPointerException from
		// trim().
		BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().saveCcsOnboardingData(key.trim(), value.trim());
	}

	/**
	 * it retrieves a parameter which was stored from JavaScript with
	 * <code>window.javascriptinterface.saveParameter('my_key', 'my_data')</code>
	 * It can be used in JS as
	 * 
	 * <pre>
	 * {@code
	 * var returned_str = window.javascriptinterface.getParameter('my_key');
	 * alert('returned_str = '+returned_str);
	 * }
	 * </pre>
	 * 
	 * If the provided key does not repeat the one that was called with
	 * <i>saveParameter(key, value)</i> then it returns <code>""</code>
	 * 
	 * @param key
	 *            parameter name
	 * @return a string which is what was earlier saved with
	 *         <i>saveParameter(key, value)</i> or <code>""</code> if was not
	 */
	public String getParameter(String key) {
		return BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().getCcsOnboardingData(key.trim());
	}

	/**
	 * Shows text as a toast
	 * 
	 * @param s
	 *            text to show
	 */
	public void sendMessage(String s) {
		// A null message shows no toast. Others are shown trimmed.
		if (s != null) {
			CustomToast.makeCustText(context, s.trim(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	public String getCcsOnboardingURL() {
		return BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().getCcsOnboardingURL();
	}

	public boolean isInternetConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// No active network (null) counts as not connected, as does one that exists but is not
		// connected.
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public String getLocalConnectingPageName() {
		return BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().getLocalConnectingPageName();
	}

	public String getLocalFailedToConnectPageName() {
		return BriaVoipService.Instance().GetController().getProvisioningCtrl()
				.getEvents().getLocalFailedToConnectPageName();
	}
	
	/**
	 * Loads a string resource by name, with HTML markup stripped
	 * 
	 * @param resName the name of the string as in R.string.resName
	 * @return the loaded string or empty string
	 */
	public String getLocalizedString(final String resName) {
		String localizedStr = "";
		try {
			// Any RuntimeException from the lookup or the HTML parsing leaves the result as "", so
			// the page gets an empty string rather than an exception. Markup is stripped, e.g.
			// "<b>Hi</b>" comes back as "Hi".
			localizedStr = Html.fromHtml(Utils.getResourceString(resName)).toString();
		} catch ( RuntimeException exc) {
		}
		return localizedStr;
	}
	
}
