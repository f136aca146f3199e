/*
 * ImageView that adds android state_checked to its drawable state while it is checked, and
 * refreshes the drawable only when the state actually changes.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView with a checked state, so a state list drawable can show whether a list item is
 * selected.
 */
public class CheckableImageView extends ImageView implements Checkable
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public CheckableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isChecked()
	{
		return mChecked;
	}

	public void setChecked(boolean checked)
	{
		if (mChecked != checked)
		{
			mChecked = checked;
			refreshDrawableState();
		}
	}

	public void toggle()
	{
		setChecked(!mChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// Asking for one extra slot leaves room for state_checked; without it, mergeDrawableStates
		// could run past the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked)
		{
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
