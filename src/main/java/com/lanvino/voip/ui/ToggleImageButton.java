package com.lanvino.voip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * A WordImageButton with a checked state (speaker, mute, hold, video): the screens set it after the
 * action, and the drawable shows it through android:state_checked.
 */
public class ToggleImageButton extends WordImageButton implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public ToggleImageButton(Context context) {
		super(context);
	}

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is refreshed only on a real change.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot so mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
