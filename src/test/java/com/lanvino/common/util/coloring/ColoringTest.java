/*
 * Wires the coloring singletons to proxy settings, then checks hex color parsing, the
 * black-or-white contrast choice and the coloring of views through a mapping. The settings helper
 * passes one settings proxy to ColoringHelper.init directly and to ColoringFactory.create through
 * a controller proxy. The only real answer that proxy gives is getStr, looked up in the given map.
 * Each test calls the helper first, so ColoringFactory.get returns the factory built from that
 * test's map.
 */
package com.lanvino.common.util.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.UtilsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColoringTest
{
	@Before
	public void setUp()
	{
		// ESetting's defaults ask Utils about the device when the enum loads.
		UtilsController.init(RuntimeEnvironment.getApplication(), false);
	}

	/** Settings and controller that answer only the color strings the test sets. */
	private static ISettingsCtrlActions settings(final EnumMap<ESetting, String> colors)
	{
		final ISettingsCtrlActions settings = (ISettingsCtrlActions) Proxy.newProxyInstance(ColoringTest.class.getClassLoader(),
				new Class<?>[] { ISettingsCtrlActions.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// Every other method returns null. A method with a primitive return type
						// would therefore throw when the null is unboxed, so only object-returning
						// calls suit this proxy.
						return m.getName().equals("getStr") ? colors.get(args[0]) : null;
					}
				});
		final IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> settingsCtrl = new IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions>() {
			public ISettingsCtrlActions getEvents() { return settings; }
			public IObservable<ISettingsCtrlObserver> getObservable() { return null; }
			public void shutDown() { }
		};
		IController controller = (IController) Proxy.newProxyInstance(ColoringTest.class.getClassLoader(),
				new Class<?>[] { IController.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// Only getSettingsCtrl gets an answer, the wrapper around the same
						// settings proxy.
						return m.getName().equals("getSettingsCtrl") ? settingsCtrl : null;
					}
				});
		Context app = RuntimeEnvironment.getApplication();
		// init receives the settings directly, while create reaches them through the controller;
		// both end up with the same proxy.
		ColoringHelper.init(app.getResources(), settings);
		ColoringFactory.create(app, controller);
		return settings;
	}

	/** Branding colors parse as ARGB or RGB hex; text on a background is black or white by brightness. */
	@Test
	public void parsesColorsAndPicksContrast()
	{
		settings(new EnumMap<ESetting, String>(ESetting.class));
		ColoringFactory f = ColoringFactory.get();
		// #80FF0000 is read as ARGB: alpha 0x80 and pure red.
		assertEquals(Color.argb(0x80, 0xFF, 0, 0), f.convertHexColor("#80FF0000"));
		// Six hex digits after 0x are read as RGB.
		assertEquals(Color.rgb(0x12, 0x34, 0x56), ColoringHelper.convertToColorInt("0x123456"));
		// A blank string gives black and an invalid hex digit gives gray, so these two inputs give
		// different results.
		assertEquals(Color.BLACK, f.convertHexColor(" "));
		assertEquals(Color.GRAY, f.convertHexColor("#GG0000"));
		// Yellow is bright, so it gets black text; red gets white.
		assertEquals(Color.BLACK, f.getContrastColor(Color.YELLOW));
		assertEquals(Color.WHITE, f.getContrastColor(Color.RED));
	}

	/**
	 * A mapping colors a bar's background and, inverse, its title in the contrast color;
	 * a setting left empty by the branding leaves its view as the layout made it.
	 */
	@Test
	public void colorsMappedViewsFromSettings()
	{
		EnumMap<ESetting, String> colors = new EnumMap<ESetting, String>(ESetting.class);
		colors.put(ESetting.ColorNavBar, "#FF202020");
		// Set to an empty string rather than left out, so the empty-setting case is exercised.
		colors.put(ESetting.ColorSelection, "");
		settings(colors);
		Context app = RuntimeEnvironment.getApplication();
		LinearLayout layout = new LinearLayout(app);
		LinearLayout bar = new LinearLayout(app);
		// The ids link each mapping entry to its view; colorViews is given only the root layout
		// and must find the views beneath it.
		bar.setId(1);
		TextView title = new TextView(app);
		title.setId(2);
		// The title starts blue, so white afterwards shows it was recolored.
		title.setTextColor(Color.BLUE);
		TextView other = new TextView(app);
		other.setId(3);
		layout.addView(bar);
		bar.addView(title);
		layout.addView(other);

		List<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(1, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
		// The title uses the same nav bar color in Inverse mode, so it takes the contrast color:
		// white against the dark #FF202020.
		mapping.add(new ColoringData(2, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
		mapping.add(new ColoringData(3, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple));
		ColoringHelper.colorViews(layout, mapping);

		// In Simple mode the bar's background becomes a state list drawable rather than a plain
		// color.
		assertTrue(bar.getBackground() instanceof StateListDrawable);
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		// The empty setting leaves other without any background.
		assertNull(other.getBackground());
	}
}
