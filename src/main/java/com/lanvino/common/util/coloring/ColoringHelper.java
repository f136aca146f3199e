package com.lanvino.common.util.coloring;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.ColoringProperties;

import java.util.List;

/**
 * Colors views from the color settings (ESetting.Color*, "#AARRGGBB" or "#RRGGBB" strings).
 * A setting that is empty is not applied, so a view keeps the look of its layout.
 * init must run (Controller does it, before ColoringFactory.create) before anything is colored;
 * until then every color call does nothing.
 */
public class ColoringHelper {

	/**
	 * How a ColoringData colors its view.
	 */
	public enum EColoringMode {
		/** Background from the background setting, foreground (text, icon) from the foreground setting. */
		Simple,
		/** No background: the foreground gets the contrast color (black or white) of the background setting. */
		Inverse,
		/** Only the icon of the view gets the foreground color; the background is left alone. */
		IconOnly,
		/** A button in the brand color, with its text in the contrast color. */
		LoginButton
	}

	/**
	 * Both are set only by init; while they are null the color calls return early or fall back to
	 * uncolored results.
	 */
	private static Resources sResources;
	private static ISettingsCtrlActions sSettings;

	public static synchronized void init(Resources resources, ISettingsCtrlActions settings) {
		sResources = resources;
		sSettings = settings;
	}

	/**
	 * Color of a setting read from the given settings, or null when the setting is null or empty.
	 */
	public static Integer getColor(ISettingsReader<ESetting> settings, ESetting setting) {
		if (settings == null || setting == null)
			return null;
		String value = settings.getStr(setting);
		// A blank value counts as unset, so the view keeps its layout color.
		if (value == null || value.trim().length() == 0)
			return null;
		return convertToColorInt(value);
	}

	static Integer getColor(ESetting setting) {
		return getColor(sSettings, setting);
	}

	public static int convertToColorInt(String color) {
		return ColoringFactory.get().convertHexColor(color);
	}

	/**
	 * Colors the views of the layout named by the mapping; ids not found in the layout are
	 * skipped, and a null mapping colors nothing.
	 */
	public static void colorViews(ViewGroup layout, java.util.Collection<ColoringData> mapping) {
		if (sSettings == null || layout == null || mapping == null)
			return;
		for (ColoringData data : mapping) {
			View view = layout.findViewById(data.getViewID());
			if (view != null)
				colorView(view, data);
		}
	}

	private static void colorView(View view, ColoringData data) {
		ColoringFactory factory = ColoringFactory.get();
		// A null mode is treated as Simple.
		EColoringMode mode = data.getMode() == null ? EColoringMode.Simple : data.getMode();
		Integer selection = getColor(ESetting.ColorSelection);

		// Lists take their background setting as the selector color (ListViewCustomizer).
		if (!(view instanceof ListView)) {
			Integer bkg = null;
			// Inverse and IconOnly leave bkg null, so the view keeps its layout background.
			if (mode == EColoringMode.Simple)
				bkg = getColor(data.getBackgroundColor());
			else if (mode == EColoringMode.LoginButton)
				bkg = getColor(ESetting.ColorBrandDefault);
			if (bkg != null) {
				// Without a selection color the second and third state colors fall back to bkg
				// itself.
				int clicked = selection != null ? selection : bkg;
				view.setBackgroundDrawable(factory.createStateDrawable(bkg, clicked, clicked, data.shouldFade()));
			}
		}

		// The customizer must get its data and target before applyChanges uses them.
		ColoringProperties customizer = factory.getCustomizer(getCustomizerType(view));
		customizer.setColoringData(data);
		customizer.setTarget(view);
		customizer.applyChanges();
	}

	/**
	 * The class whose customizer colors the foreground of the view.
	 */
	private static Class<?> getCustomizerType(View view) {
		// Order matters: Button and EditText extend TextView and resolve to it, and ImageView is
		// checked before TextView.
		if (view instanceof ListView)
			return ListView.class;
		if (view instanceof ImageView)
			return ImageView.class;
		if (view instanceof TextView)
			return TextView.class;
		return view.getClass();
	}

	/**
	 * Colors a row of tab buttons: the checked/pressed tab gets the segmented control color, and
	 * the tab texts contrast with the navigation bar they stand on.
	 */
	public static void colorTabsRow(int[] ids, ViewGroup layout) {
		if (sSettings == null || ids == null || layout == null)
			return;
		// Tabs fall back to the general selection color when no segmented control color is set.
		Integer seg = getColor(ESetting.ColorSegControl);
		if (seg == null)
			seg = getColor(ESetting.ColorSelection);
		Integer bar = getColor(ESetting.ColorNavBar);
		ColoringFactory factory = ColoringFactory.get();
		for (int id : ids) {
			View tab = layout.findViewById(id);
			if (tab == null)
				continue;
			// The normal state is transparent, so the navigation bar shows through unselected
			// tabs.
			if (seg != null)
				tab.setBackgroundDrawable(factory.createStateDrawable(Color.TRANSPARENT, seg, seg, false));
			// Text colors need the bar color, since their base color is its contrast color.
			if (tab instanceof TextView && bar != null)
				((TextView) tab).setTextColor(factory.createContrastStateColors(factory.getContrastColor(bar),
						seg != null ? seg : bar));
		}
	}

	/**
	 * Colors the dial pad: the number field, its clear button and the keys of the given rows.
	 */
	public static void colorDialer(TextView editText, ImageView clearButton, ViewGroup[] rows) {
		if (sSettings == null)
			return;
		ColoringFactory factory = ColoringFactory.get();
		Integer numberBkg = getColor(ESetting.ColorPhoneNumberBackground);
		Integer numberText = getColor(ESetting.ColorPhoneNumberText);
		if (editText != null) {
			if (numberBkg != null)
				editText.setBackgroundColor(numberBkg);
			if (numberText != null)
				editText.setTextColor(numberText);
		}
		if (clearButton != null && numberText != null)
			clearButton.setImageDrawable(factory.colorDrawable(clearButton.getDrawable(), numberText));

		// Dial pad keys use the Phone settings, the DTMF keypad the Call settings.
		if (rows != null)
			for (ViewGroup row : rows)
				colorKeys(row, getColor(ESetting.ColorPhoneBackground), getColor(ESetting.ColorPhoneSelection),
						getColor(ESetting.ColorPhoneText));
	}

	/**
	 * Colors the keys of an in-call DTMF keypad.
	 */
	public static void colorDtmf(ViewGroup keypad) {
		if (sSettings == null)
			return;
		colorKeys(keypad, getColor(ESetting.ColorCallKeypadBackground), getColor(ESetting.ColorCallSelection),
				getColor(ESetting.ColorCallText));
	}

	/**
	 * Colors every key (a view that is not a ViewGroup) below the group: background normal and
	 * pressed, and text or icon.
	 */
	private static void colorKeys(ViewGroup group, Integer normal, Integer pressed, Integer text) {
		if (group == null)
			return;
		ColoringFactory factory = ColoringFactory.get();
		for (int i = 0; i < group.getChildCount(); i++) {
			View key = group.getChildAt(i);
			// Nested groups are walked down to their keys; a ListView is not entered but colored
			// as one key.
			if (key instanceof ViewGroup && !(key instanceof ListView)) {
				colorKeys((ViewGroup) key, normal, pressed, text);
				continue;
			}
			// Without a pressed color every state uses the normal color; the drawable fades.
			if (normal != null)
				key.setBackgroundDrawable(factory.createStateDrawable(normal, pressed != null ? pressed : normal,
						pressed != null ? pressed : normal, true));
			if (text == null)
				continue;
			// With no pressed color the text keeps one color in every state.
			if (key instanceof TextView)
				((TextView) key).setTextColor(pressed != null ? factory.createContrastStateColors(text, pressed)
						: android.content.res.ColorStateList.valueOf(text));
			else if (key instanceof ImageView)
				((ImageView) key).setImageDrawable(pressed != null
						? factory.createContrastStateDrawable(text, pressed, true, ((ImageView) key).getDrawable())
						: factory.colorDrawable(((ImageView) key).getDrawable(), text));
		}
	}

	/**
	 * Gives the list a selector in the selection color.
	 */
	public static void colorListSelector(ListView listView) {
		Integer selection = getColor(ESetting.ColorSelection);
		// Also returns when init has not run, because getColor then answers null.
		if (listView == null || selection == null)
			return;
		listView.setSelector(ColoringFactory.get().createStateDrawable(Color.TRANSPARENT, selection, selection, false));
	}

	/**
	 * Icon of a navigation tab: iconResIds[0] is the normal icon, iconResIds[1] (when given) the
	 * icon of the selected tab. Each is colored to contrast with the background it stands on:
	 * ColorTabNormal (or the tab bar) for a normal tab, ColorTabSelected (or the bar's selection)
	 * for the selected one.
	 */
	public static Drawable colorNavigationIcon(int[] iconResIds) {
		if (sResources == null || iconResIds == null || iconResIds.length == 0)
			return null;
		Drawable normal = sResources.getDrawable(iconResIds[0]);
		// With one id both states load the same resource.
		Drawable selected = sResources.getDrawable(iconResIds.length > 1 ? iconResIds[1] : iconResIds[0]);

		Integer normalBkg = getColor(ESetting.ColorTabNormal);
		Integer selectedBkg = getColor(ESetting.ColorTabSelected);
		// Each tab background falls back to the matching tab bar color.
		if (normalBkg == null)
			normalBkg = getColor(ESetting.ColorTabBar);
		if (selectedBkg == null)
			selectedBkg = getColor(ESetting.ColorTabBarSelection);
		if (normalBkg != null)
			normal = ColoringFactory.get().colorDrawable(normal, ColoringFactory.get().getContrastColor(normalBkg));
		if (selectedBkg != null)
			selected = ColoringFactory.get().colorDrawable(selected, ColoringFactory.get().getContrastColor(selectedBkg));

		// A StateListDrawable uses the first matching entry, so the empty state set must stay last
		// or it would match every state.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_selected }, selected);
		states.addState(new int[] { android.R.attr.state_pressed }, selected);
		states.addState(new int[0], normal);
		return states;
	}
}
