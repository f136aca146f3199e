/*
 * Tints an ImageView's current drawable with the foreground color that ColoringProperties works
 * out. setTarget must come before applyChanges, which swaps the drawable on the view.
 */
package com.lanvino.common.customelements;

import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.coloring.ColoringFactory;
import com.lanvino.common.util.coloring.ColoringHelper;

/**
 * Colors the image of an ImageView.
 */
public class ImageViewCustomizer extends ColoringProperties {

	private ImageView mTarget;

	public ImageViewCustomizer(IController controller) {
		super(controller);
	}

	@Override
	public void setTarget(View v) {
		// The cast throws ClassCastException when the view is not an ImageView.
		mTarget = (ImageView) v;
	}

	@Override
	public void applyChanges() {
		Integer fg = getForeground();
		if (mTarget == null || fg == null || mTarget.getDrawable() == null)
			return;
		ColoringFactory factory = ColoringFactory.get();
		Integer clicked = getClickedBackground();
		// Inverse mode, or no clicked background, gets a plain tint; every other case gets a
		// drawable built from the foreground, the clicked background and the fade flag.
		if (clicked != null && getMode() != ColoringHelper.EColoringMode.Inverse)
			mTarget.setImageDrawable(factory.createContrastStateDrawable(fg, clicked, mData.shouldFade(), mTarget.getDrawable()));
		else
			mTarget.setImageDrawable(factory.colorDrawable(mTarget.getDrawable(), fg));
	}
}
