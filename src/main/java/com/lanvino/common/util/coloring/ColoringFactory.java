package com.lanvino.common.util.coloring;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.customelements.ColoringProperties;
import com.lanvino.common.customelements.ImageViewCustomizer;
import com.lanvino.common.customelements.ListViewCustomizer;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.customelements.TextViewCustomizer;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class ColoringFactory {
	
	/**
	 * When creating a StateListDrawable, define the place where
	 * it will be drawn.
	 */
	private final int BOUNDS = 1500;
	
	/**
	 * This constant represents the border brightness of the color,
	 * and is used to calculate if we should use white or black for the font color,
	 * on top of that bkg color
	 */
	private final int BRIGHTNESS_THRESHOLD = 180;

	private final String LOG_TAG = ColoringFactory.class.getSimpleName();

	private static ColoringFactory mThis;
	private static IController mController;
	private static Object mInitializerLock = new Object();
	private static Context mContext;

	/**
	 * create() must run before the first get(); otherwise this throws and no instance is cached.
	 */
	private ColoringFactory() {
		if (mContext == null || mController == null)
			throw new IllegalStateException("Context and Controller must be provided via create() to construct this.");
	}

	/**
	 * Calling this again after get() has built the instance changes the context and controller
	 * used by that same instance, because both are read from static fields.
	 */
	public synchronized static void create(Context context, IController controller) {
		mContext = context;
		mController = controller;
	}

	/**
	 * Double-checked locking singleton accessor.
	 */
	public static ColoringFactory get() {
		// mThis is not volatile, so this first unsynchronized read relies on the lock block below
		// for a fully built instance.
		if (mThis == null) // Check to avoid sync block when possible
			synchronized (mInitializerLock) {
				if (mThis == null) // Check again because another thread may have entered
					mThis = new ColoringFactory();
			}
		return mThis;
	}

	/**
	 * Parses an ARGB 8-hex char or RGB 6-hex char string to a color int value
	 */
	public int convertHexColor(String color) {

		// Null or blank input gives black, not an exception.
		if (color == null || color.trim().isEmpty()) {
			return Color.BLACK;
		}

		// strip the prefixes
		if (color.startsWith("#"))
			color = color.replace("#", "");
		// Only a leading prefix is checked, but replace removes every occurrence in the string.
		if (color.startsWith("0x"))
			color = color.replace("0x", "");
		if (color.startsWith("0X"))
			color = color.replace("0X", "");

		// A length other than 6 or 8 leaves all channels at -1 and passes them to Color.argb
		// unchecked.
		int bkgR = -1, bkgG = -1, bkgB = -1, bkgA = -1;
		try {
			// Example: "80FF0000" gives alpha 0x80 and red 0xFF, a half-transparent red.
			if (color.length() == 8) { // ARGB 8 chars
				bkgA = Integer.parseInt(color.substring(0, 2), 16);
				bkgR = Integer.parseInt(color.substring(2, 4), 16);
				bkgG = Integer.parseInt(color.substring(4, 6), 16);
				bkgB = Integer.parseInt(color.substring(6, 8), 16);
			} else if (color.length() == 6) { // RGB 6 chars
				bkgA = 0xFF;
				bkgR = Integer.parseInt(color.substring(0, 2), 16);
				bkgG = Integer.parseInt(color.substring(2, 4), 16);
				bkgB = Integer.parseInt(color.substring(4, 6), 16);
			}

			// Hex that does not parse falls to the catch below and gives gray, which tells a bad
			// value apart from a missing one (black).
			return Color.argb(bkgA, bkgR, bkgG, bkgB);
		} catch (NumberFormatException e) {
			Log.w(LOG_TAG, "Error parsing color ", e);
			return Color.GRAY;
		}
	}

	/**
	 * Applies a PorterDuff mask to a Drawable
	 */
	public Drawable colorDrawable(Drawable resourceDrawable, int color) {
		Drawable modifiedIconDrawable;
		
		// Only bitmap drawables are recolored; anything else, including null, is returned
		// unchanged.
		if (resourceDrawable != null && resourceDrawable instanceof BitmapDrawable) {
			Bitmap originalBitmap = ((BitmapDrawable) resourceDrawable).getBitmap();
			Bitmap mutableBitmapToModifyColor = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(),
					originalBitmap.getConfig());

			Paint p = new Paint();
			Canvas c = new Canvas(mutableBitmapToModifyColor);
			// SRC_ATOP paints the color only where the source has pixels, so the icon keeps its
			// shape and transparency.
			p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

			c.drawBitmap(originalBitmap, 0, 0, p);
			// The new bitmap is separate from the original, so the source drawable is left
			// unchanged.
			modifiedIconDrawable = new BitmapDrawable(mContext.getResources(), mutableBitmapToModifyColor);

		} else {
			Log.w(LOG_TAG, "Original drawable is not a bitmap! Returning itself.");
			modifiedIconDrawable = resourceDrawable;
		}

		return modifiedIconDrawable;
	}

	/**
	 * Creates a StateListDrawable with the normal, clicked and checked colors defined.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	public Drawable createStateDrawable(int normal, int clicked, int checked, boolean shouldFadeStateList) {

		int[] selected = new int[] { android.R.attr.state_selected };
		int[] pressed = new int[] { android.R.attr.state_pressed };
		int[] checkedd = new int[] { android.R.attr.state_checked };
		int[] normall = new int[0]; // normal == empty
		int[] activated = new int[0];
		if (Utils.getApiLevel() > 10)
			activated = new int[] { android.R.attr.state_activated };

		// mutate() gives each gradient its own state, so bounds or alpha set here do not leak into
		// other drawables sharing it.
		Drawable normalDrawableGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { normal, normal })
				.mutate(); // Prevent duplicated Bounds
		// A transparent color gets alpha 0 instead of bounds.
		if (normal == Color.TRANSPARENT)
			normalDrawableGradient.setAlpha(0);
		else
			normalDrawableGradient.setBounds(BOUNDS, BOUNDS, BOUNDS, BOUNDS);
		Drawable clickedDrawableGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { clicked, clicked })
				.mutate(); // Prevent duplicated Bounds
		if (clicked == Color.TRANSPARENT)
			clickedDrawableGradient.setAlpha(0);
		else
			clickedDrawableGradient.setBounds(BOUNDS, BOUNDS, BOUNDS, BOUNDS);
		Drawable checkedDrawableGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { checked, checked })
				.mutate(); // Prevent duplicated Bounds
		if (checked == Color.TRANSPARENT)
			checkedDrawableGradient.setAlpha(0);
		else
			checkedDrawableGradient.setBounds(BOUNDS, BOUNDS, BOUNDS, BOUNDS);

		StateListDrawable states = new StateListDrawable();

		// StateListDrawable picks the first entry whose states match, so pressed comes first and
		// the empty default set must be added last.
		states.addState(pressed, clickedDrawableGradient);
		if (!shouldFadeStateList) { // selected and checked states only when not fading
			states.addState(selected, clickedDrawableGradient);
			states.addState(checkedd, checkedDrawableGradient);
		}

		if (Utils.getApiLevel() > 10)
		{
			// When fading, only pressed and default exist, so the exit fade runs from the pressed
			// color back to normal.
			if (shouldFadeStateList) {
				// the very bottom/default state must be the last state
				states.addState(normall, normalDrawableGradient);
				states.setEnterFadeDuration(0); // Don't fade INTO the pressed color
				states.setExitFadeDuration(300); // fade the exit from the pressed color to the normal color (with specified soft fade time)
			}
			else {
				states.addState(activated, clickedDrawableGradient);
				// the very bottom/default state must be the last state
				states.addState(normall, normalDrawableGradient);
			}
		}
		else
			states.addState(normall, normalDrawableGradient);

		return states;
	}

	/**
	 * Creates a text color state list: the normal color by default, and the contrast color
	 * of the clicked background for the selected, pressed, checked and activated states.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	public ColorStateList createContrastStateColors(int normal, int clickedBkg) {

		int[] selectedSt = new int[] { android.R.attr.state_selected };
		int[] pressedSt = new int[] { android.R.attr.state_pressed };
		int[] checkedSt = new int[] { android.R.attr.state_checked };
		int[] normalSt = new int[0]; // default = empty

		int[] activated = new int[0];
		if (Utils.getApiLevel() > 10)
			activated = new int[] { android.R.attr.state_activated };

		int contrastColorOnBg = getContrastColor(clickedBkg);

		int[][] states;
		int[] colors;

		// States and colors are parallel arrays; the empty default set is last because the first
		// match wins.
		if (Utils.getApiLevel() > 10) {
			states = new int[][] { selectedSt, pressedSt, checkedSt, activated, normalSt };
			colors = new int[] { contrastColorOnBg, contrastColorOnBg, contrastColorOnBg, contrastColorOnBg, normal };
		} else {
			states = new int[][] { selectedSt, pressedSt, checkedSt, normalSt };
			colors = new int[] { contrastColorOnBg, contrastColorOnBg, contrastColorOnBg, normal };
		}

		return new ColorStateList(states, colors);
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	public Drawable createContrastStateDrawable(int normal, int clickedBkg, boolean shouldFadeStateList, Drawable originalDrawable) {
		// A null or state-list drawable is returned as it is, so an icon that already has states
		// is never wrapped again.
		if (originalDrawable == null || originalDrawable instanceof StateListDrawable) {
			Log.d(LOG_TAG, "Original drawable is already a StateListDrawable");
			return originalDrawable;
		}

		int[] selected = new int[] { android.R.attr.state_selected };
		int[] pressed = new int[] { android.R.attr.state_pressed };
		int[] checkedd = new int[] { android.R.attr.state_checked };
		int[] normall = new int[0]; // normal == empty
		int[] activated = new int[0];
		if (Utils.getApiLevel() > 10)
			activated = new int[] { android.R.attr.state_activated };

		Drawable normalDrawableGradient = colorDrawable(originalDrawable, normal);
		// Pressed and checked both use the contrast color of the clicked background, so icons stay
		// readable on it.
		Drawable clickedDrawableGradient = colorDrawable(originalDrawable, getContrastColor(clickedBkg));
		Drawable checkedDrawableGradient = colorDrawable(originalDrawable, getContrastColor(clickedBkg));

		StateListDrawable states = new StateListDrawable();
		states.addState(pressed, clickedDrawableGradient);
		if (!shouldFadeStateList) { // selected and checked states only when not fading
			states.addState(selected, clickedDrawableGradient);
			states.addState(checkedd, checkedDrawableGradient);
		}
		
		if (Utils.getApiLevel() > 10) {
			if (shouldFadeStateList) { 
				// the very bottom/default state must be the last state
				states.addState(normall, normalDrawableGradient);
				states.setEnterFadeDuration(0); // Don't fade INTO the pressed color
				states.setExitFadeDuration(300); // fade the exit from the pressed color to the normal color (with specified soft fade time)
			}
			else {
				states.addState(activated, clickedDrawableGradient);
				// the very bottom/default state must be the last state
				states.addState(normall, normalDrawableGradient);
			}
		} else
			states.addState(normall, normalDrawableGradient);

		return states;
	}

	/**
	 * Calculates the perceived brightness of a color
	 * @return color black or white, depending on the brightness
	 */
	public int getContrastColor(int clickedBkg) {
		final int red = Color.red(clickedBkg);
		final int green = Color.green(clickedBkg);
		final int blue = Color.blue(clickedBkg);

		// Weighted average with green 3, red 2 and blue 1, out of 6. Example: pure red gives 510/6
		// = 85, under 180, so white.
		int brightness = (blue + (red * 2) + (green * 3)) / 6;
		int contrastColorOnBg = -1;
		if (brightness >= BRIGHTNESS_THRESHOLD)
			contrastColorOnBg = Color.BLACK;
		else
			contrastColorOnBg = Color.WHITE;
		return contrastColorOnBg;
	}

	/**
	 * Gets the instance of a class that can properly color it.
	 * @return an instance of ColoringProperties that can color the type. If none apply, returns an instance that does nothing
	 */
	public ColoringProperties getCustomizer(Class<?> type) {
		// Only exact class matches count; a subclass of TextView or ImageView gets the no-op
		// customizer.
		ColoringProperties customizer;

		if (type == ImageView.class)
			customizer = new ImageViewCustomizer(mController);
		else if (type == ListView.class || type == ObservableListView.class)
			customizer = new ListViewCustomizer(mController);
		else if (type == TextView.class)
			customizer = new TextViewCustomizer(mController);
		else 
			customizer = new ColoringProperties() { // avoid NPE errors
				@Override
				public void setTarget(View v) {}

				@Override
				public void applyChanges() {}
			};

		return customizer;
	}
}
