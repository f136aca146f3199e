/*
 * Sets a list's row selector from the background setting of its coloring data; applyChanges does
 * nothing until both a target and data are set.
 */
package com.lanvino.common.customelements;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.coloring.ColoringFactory;

/**
 * Colors a list: its background setting is the color of the selected and pressed rows.
 */
public class ListViewCustomizer extends ColoringProperties {

	private ListView mTarget;

	public ListViewCustomizer(IController controller) {
		super(controller);
	}

	@Override
	public void setTarget(View v) {
		mTarget = (ListView) v;
	}

	@Override
	public void applyChanges() {
		if (mTarget == null || mData == null)
			return;
		// An unset setting keeps the list's existing selector; otherwise transparent is the first
		// color and the selection color fills both other states.
		Integer selection = getColor(mData.getBackgroundColor());
		if (selection != null)
			mTarget.setSelector(ColoringFactory.get().createStateDrawable(Color.TRANSPARENT, selection, selection,
					mData.shouldFade()));
	}
}
