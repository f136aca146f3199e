/*
 * Colors a TextView's text with the foreground from ColoringProperties; in IconOnly mode it tints
 * the four compound drawables instead and leaves the text color as it is.
 */
package com.lanvino.common.customelements;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.coloring.ColoringFactory;
import com.lanvino.common.util.coloring.ColoringHelper;

/**
 * Colors the text of a TextView (or, for IconOnly, its compound drawables).
 */
public class TextViewCustomizer extends ColoringProperties {

	private TextView mTarget;

	public TextViewCustomizer(IController controller) {
		super(controller);
	}

	@Override
	public void setTarget(View v) {
		mTarget = (TextView) v;
	}

	@Override
	public void applyChanges() {
		Integer fg = getForeground();
		if (mTarget == null || fg == null)
			return;
		ColoringFactory factory = ColoringFactory.get();
		if (getMode() == ColoringHelper.EColoringMode.IconOnly) {
			Drawable[] icons = mTarget.getCompoundDrawables();
			// The array holds left, top, right and bottom; empty slots are null and go to
			// colorDrawable as they are.
			for (int i = 0; i < icons.length; i++)
				icons[i] = factory.colorDrawable(icons[i], fg);
			// Set again with intrinsic bounds so the tinted drawables take their own sizes.
			mTarget.setCompoundDrawablesWithIntrinsicBounds(icons[0], icons[1], icons[2], icons[3]);
			return;
		}
		Integer clicked = getClickedBackground();
		// Only Simple mode with a clicked background gets colors that change on press; every other
		// mode gets one fixed color.
		if (clicked != null && getMode() == ColoringHelper.EColoringMode.Simple)
			mTarget.setTextColor(factory.createContrastStateColors(fg, clicked));
		else
			mTarget.setTextColor(fg);
	}
}
