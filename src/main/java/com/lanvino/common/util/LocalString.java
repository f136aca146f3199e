package com.lanvino.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

public class LocalString {
	
	private static Resources msResources;
	
	/**
	 * Must run before any getStr or getExtStr call, because those read msResources without a null
	 * check.
	 */
	public static void setContext(Context aCtx) {
		msResources = aCtx.getResources();
		
		// Initialize strings used by phone numbers
		PhoneNumber.initStrings(); 
	}
	
	/**
	 * Fetch native string from a resource file.
	 * 
	 * @param aStrId - R.string.xxxx
	 * @return String from a resource file.
	 */
	public static String getStr(int aStrId) {
		return msResources.getString(aStrId);
	}
	
	/**
	 * Fetch external string from a resource file.
	 * 
	 * External strings may vary depending on the app brand. Placeholders are
	 * used to identify name of the application, vendor, brand etc. This method
	 * will replace placeholders with actual values.
	 * 
	 * @param aStrId - R.string.xxxx
	 * @return External String (Branded).
	 */
	public static String getExtStr(int aStrId) {
		String retStr = msResources.getString(aStrId);
		// A string with no "${" is returned unchanged. The error log flags a resource passed to
		// getExtStr that needed no branding.
		if (retStr.indexOf("${") != -1) {
			retStr = getBrandedString(retStr);
		} else {
			Log.e("LocalString", "getExtStr() String does not contain template variables: " + retStr);
		}
		return retStr;
	}
	
	public static String getStr(int aStrId, Object... formatArgs) {
		return msResources.getString(aStrId, formatArgs);
	}
	
	/**
	 * Replace template placeholders with actual values.
	 * @param s - String (Branded).
	 * @return String with placeholders replaced with actual values.
	 */
	public static String getBrandedString(String s) {
		// Each token includes its closing brace, so "${appName}" never matches inside
		// "${appNameUpper}" and the order of the replacements does not matter.
		if (s.contains("${")) {
			if (s.contains("${appPlatform}"))   s = s.replace("${appPlatform}",   Utils.getPlatform());
			if (s.contains("${appBrand}"))      s = s.replace("${appBrand}",      Utils.getBrandName());
			if (s.contains("${appBaseBrand}"))  s = s.replace("${appBaseBrand}",  Utils.getBaseBrandName());
			if (s.contains("${appName}"))       s = s.replace("${appName}",       Utils.getApplicationName());
			if (s.contains("${appNameUpper}"))  s = s.replace("${appNameUpper}",  Utils.getApplicationName().toUpperCase());
			if (s.contains("${appNameLong}"))   s = s.replace("${appNameLong}",   Utils.getLongApplicationName());
			if (s.contains("${appNameAlt}"))    s = s.replace("${appNameAlt}",    Utils.getAltApplicationName());
			if (s.contains("${appVendor}"))     s = s.replace("${appVendor}",     Utils.getVendorName());
			if (s.contains("${appVendorLong}")) s = s.replace("${appVendorLong}", Utils.getLongVendorName());
			if (s.contains("${appVersion}"))    s = s.replace("${appVersion}",    Utils.getVersion());
			if (s.contains("${appVersion3}"))   s = s.replace("${appVersion3}",   Utils.getVersion3());
			if (s.contains("${appRevision}"))   s = s.replace("${appRevision}",   Utils.getRevision());
			
			// Any "${" still present after all replacements is a token with no known value. It
			// stays in the returned string and is only warned about.
			if (s.contains("${")) Log.w("LocalString", "getBrandedString() String may contain unknown template variables: " + s);
		}
		return s;
	}

}
