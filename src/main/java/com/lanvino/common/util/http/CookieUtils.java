package com.lanvino.common.util.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lanvino.common.util.Log;

/**
 * Cookie access through the web view's cookie manager. Reads and writes answer null or false
 * while the cookie manager can't be used, so the caller creates it and tries again.
 */
public class CookieUtils
{
	private static final String TAG = "CookieUtils";

	public static void createCookieManager(Context aContext)
	{
		try {
			// The sync manager is created before the cookie manager is used.
			CookieSyncManager.createInstance(aContext);
			CookieManager.getInstance().setAcceptCookie(true);
		} catch (Exception e) {
			Log.w(TAG, "createCookieManager failed", e);
		}
	}

	public static String getCookies(String aUrl)
	{
		try {
			// Null when the URL has no cookies or the read failed.
			return CookieManager.getInstance().getCookie(aUrl);
		} catch (Exception e) {
			Log.w(TAG, "getCookies failed", e);
			return null;
		}
	}

	public static boolean setCookie(String aUrl, String aCookies)
	{
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			// The stored string holds several "name=value" pairs; each is set on its own.
			for (String cookie : aCookies.split(";")) {
				if (cookie.trim().length() > 0)
					cookieManager.setCookie(aUrl, cookie.trim());
			}
			// Writes the cookies to persistent storage so they survive a restart.
			cookieManager.flush();
			return true;
		} catch (Exception e) {
			Log.w(TAG, "setCookie failed", e);
			// Any failure, a null cookie string included, is logged and answers false.
			return false;
		}
	}

	public static void removeAllCookies()
	{
		try {
			// With a null callback the removal runs without telling anyone when it is done.
			CookieManager.getInstance().removeAllCookies(null);
		} catch (Exception e) {
			Log.w(TAG, "removeAllCookies failed", e);
		}
	}
}
