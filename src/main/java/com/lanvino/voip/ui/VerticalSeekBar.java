/*
 * Turns the platform SeekBar on its side: measuring and size changes swap width and height before
 * the superclass sees them, drawing rotates the canvas a quarter turn, and touches set progress
 * from the finger's height above the bottom padding. onTouchEvent never calls the superclass, so
 * it reports the start and stop of tracking to the stored listener itself.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and dragged bottom to top: the minimum is at the bottom.
 */
public class VerticalSeekBar extends SeekBar
{
	public interface OnSeekBarChangeListener
	{
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(VerticalSeekBar seekBar);
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Keeps the listener for onTouchEvent and wraps it in a platform listener that passes this
	 * view instead of a plain SeekBar; null clears both.
	 */
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		mListener = listener;
		super.setOnSeekBarChangeListener(listener == null ? null : new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				mListener.onProgressChanged(VerticalSeekBar.this, progress, fromUser);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				mListener.onStartTrackingTouch(VerticalSeekBar.this);
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mListener.onStopTrackingTouch(VerticalSeekBar.this);
			}
		});
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measures as a horizontal bar with the specs swapped, then swaps the result, so a bar
		// measured 200 long and 40 thick ends up 40 wide and 200 high.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// rotate(-90) turns the horizontal drawing so that its start lies at the bottom;
		// translating by minus the height moves it back into the view.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		// the rotated thumb is placed on a size change only, so move it now
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (mListener != null)
			{
				mListener.onStartTrackingTouch(this);
			}
			// fall through: the touch point sets the progress too
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			int height = getHeight() - getPaddingTop() - getPaddingBottom();
			float fromBottom = getHeight() - getPaddingBottom() - event.getY();
			// With max 100, usable height 200 and a touch 50 pixels above the bottom padding,
			// progress is round(100 × 50 / 200) = 25. A zero or negative height gives 0 instead of
			// dividing by it.
			int progress = height <= 0 ? 0 : Math.round(getMax() * fromBottom / height);
			// Touches above the top padding or below the bottom one clamp to max or 0.
			progress = Math.max(0, Math.min(getMax(), progress));
			if (progress != getProgress())
			{
				// the listener hears of it through super's listener
				setProgress(progress);
			}
			if (event.getAction() == MotionEvent.ACTION_UP && mListener != null)
			{
				mListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null)
			{
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}
}
