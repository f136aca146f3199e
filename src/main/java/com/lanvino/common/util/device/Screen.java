/*
 * Reads display size, density and the screen-size class from a context's resources, fetching fresh
 * values on every call rather than caching them.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class Screen {

	/**
	 * This field is static, so all Screen instances share one context, and each new Screen
	 * replaces it for every existing instance.
	 */
	private static Context _context;
	
	public Screen(Context context) {
		_context = context;
	}
	
	public int getScreenHeightInPixels() {
		return _context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public int getScreenWidthInPixels() {
		return _context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public int getScreenDensityDpi() {
		return _context.getResources().getDisplayMetrics().densityDpi;
	}
	
	public String getDisplayMetrics() {
		Configuration c = _context.getResources().getConfiguration();
		// Masks out the size bits of screenLayout; a value that none of the four branches matches
		// leaves the label as unknown.
		int screenSize = c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		String strScreenSize = "unknown";
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			strScreenSize = "small";
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			strScreenSize = "normal";
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			strScreenSize = "large";
		} else if (screenSize == 4) { // xlarge
			strScreenSize = "xLarge";
		}
		DisplayMetrics dm = _context.getResources().getDisplayMetrics();
		// Formats with the default locale, so the %.3f fields may use a comma as the decimal
		// separator.
		String retVal =  String.format("widthInPix=%d heightInPix=%d densityDpi=%d density=%.3f " +
		      "scaledDensity=%.3f xdpi=%.3f ydpi=%.3f screenSize=%s",
		        dm.widthPixels, dm.heightPixels, dm.densityDpi, dm.density, dm.scaledDensity,
		    		dm.xdpi, dm.ydpi, strScreenSize);
		return retVal;
	}
}
