package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import com.facebook.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	/**
	 * Strings and raw files are found by name; a missing one throws, which BrandingManager (the
	 * "_secure" file falling back to the plain one) and BriaSipError (the next key) rely on.
	 */
	@Test
	public void looksUpResourcesByNameAndThrowsForMissingOnes()
	{
		Context app = RuntimeEnvironment.getApplication();
		// Initialised with the application before any lookup by name.
		UtilsController.init(app, false);

		assertEquals(app.getString(R.string.app_name), Utils.getResourceString("app_name"));
		// The name maps to the same generated id that R holds.
		assertEquals(R.string.app_name, Utils.getResourceStringId("app_name"));
		// A missing name throws Resources.NotFoundException; it does not return null or 0.
		try {
			Utils.getResourceString("no_such_string");
			fail("missing string found");
		} catch (Resources.NotFoundException expected) {
		}
		try {
			Utils.getResourceRaw("no_such_raw");
			fail("missing raw resource found");
		} catch (Resources.NotFoundException expected) {
		}
	}
}
