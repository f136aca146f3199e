package com.lanvino.common.customelements;

import android.view.View;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;

/**
 * Colors one kind of view (see ColoringFactory.getCustomizer): set the coloring data and the
 * target view, then apply.
 */
public abstract class ColoringProperties {

	/**
	 * Null until setColoringData is called; every getter below treats null data as "no colors".
	 */
	protected ColoringData mData;
	private IController mController;

	/**
	 * With no controller, getColor always returns null, so every color this class works out is
	 * null.
	 */
	public ColoringProperties() {
	}

	protected ColoringProperties(IController controller) {
		mController = controller;
	}

	public void setColoringData(ColoringData data) {
		mData = data;
	}

	public abstract void setTarget(View v);

	public abstract void applyChanges();

	/**
	 * Color of a setting, or null when it is unset (or there is no controller).
	 */
	protected Integer getColor(ESetting setting) {
		if (mController == null)
			return null;
		return ColoringHelper.getColor(mController.getSettingsCtrl().getEvents(), setting);
	}

	protected ColoringHelper.EColoringMode getMode() {
		// Missing data or a missing mode both count as Simple.
		return mData == null || mData.getMode() == null ? ColoringHelper.EColoringMode.Simple : mData.getMode();
	}

	/**
	 * Color of the view's foreground for its mode: the foreground setting, or for Inverse and
	 * LoginButton the contrast color of the background (the brand color for a login button).
	 */
	protected Integer getForeground() {
		if (mData == null)
			return null;
		switch (getMode()) {
		case Inverse: {
			Integer bkg = getColor(mData.getBackgroundColor());
			return bkg == null ? null : com.lanvino.common.util.coloring.ColoringFactory.get().getContrastColor(bkg);
		}
		case LoginButton: {
			Integer brand = getColor(ESetting.ColorBrandDefault);
			return brand == null ? null : com.lanvino.common.util.coloring.ColoringFactory.get().getContrastColor(brand);
		}
		case Simple: {
			// A text or icon whose color setting is also its background's takes that background's contrast color.
			Integer fg = getColor(mData.getForegroundColor());
			if (fg == null || mData.getForegroundColor() != mData.getBackgroundColor())
				return fg;
			return com.lanvino.common.util.coloring.ColoringFactory.get().getContrastColor(fg);
		}
		// Other modes use the foreground setting as it is, with no contrast step.
		default:
			return getColor(mData.getForegroundColor());
		}
	}

	/**
	 * Background the view shows when pressed or selected, that the foreground must contrast with.
	 */
	protected Integer getClickedBackground() {
		// A set selection color takes precedence over the view's own background. Only when it is
		// unset does the background setting count.
		Integer selection = getColor(ESetting.ColorSelection);
		if (selection != null)
			return selection;
		return mData == null ? null : getColor(mData.getBackgroundColor());
	}
}
