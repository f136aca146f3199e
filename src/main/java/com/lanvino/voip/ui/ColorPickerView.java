/*
 * Keeps the colour as hue, saturation, value and alpha, and rebuilds the int in getColor.
 * onSizeChanged divides the padded area into the square, the hue bar and the alpha strip. onDraw
 * paints them from the same rectangles, and onTouchEvent maps touches in them back to values. Each
 * touch change calls the listener with the new colour.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: a saturation/value square, a hue bar at its right and, when shown, an
 * alpha bar below it.
 */
public class ColorPickerView extends View
{
	public interface OnColorChangedListener
	{
		void onColorChanged(int color);
	}

	private static final float BAR_WIDTH = 30f;
	private static final float SPACING = 10f;

	/**
	 * Storing HSV rather than an int keeps the chosen hue while saturation or value is dragged to
	 * zero.
	 */
	private float mHue = 0f;
	private float mSat = 0f;
	private float mVal = 0f;
	private int mAlpha = 0xff;
	private boolean mShowAlphaSlider = false;
	private OnColorChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF mSatValRect = new RectF();
	private RectF mHueRect = new RectF();
	private RectF mAlphaRect = new RectF();
	// the part under the finger since the touch went down: 0 none, 1 square, 2 hue, 3 alpha
	private int mTracking = 0;

	public ColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener)
	{
		mListener = listener;
	}

	public void setAlphaSliderVisible(boolean visible)
	{
		mShowAlphaSlider = visible;
		requestLayout();
		invalidate();
	}

	public void setColor(int color)
	{
		setColor(color, false);
	}

	/**
	 * With callback true, the listener hears the colour as rebuilt from HSV, which may differ
	 * slightly from the colour passed in.
	 */
	public void setColor(int color, boolean callback)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2];
		mAlpha = Color.alpha(color);
		if (callback && mListener != null)
		{
			mListener.onColorChanged(getColor());
		}
		invalidate();
	}

	public int getColor()
	{
		return Color.HSVToColor(mAlpha, new float[] { mHue, mSat, mVal });
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = w - getPaddingRight();
		float bottom = h - getPaddingBottom();
		// With zero padding and width 300, the square spans 0 to 260 and the hue bar 270 to 300.
		// The square is shortened by the bar height and spacing only when the alpha bar is shown.
		float squareBottom = mShowAlphaSlider ? bottom - BAR_WIDTH - SPACING : bottom;
		mSatValRect.set(left, top, right - BAR_WIDTH - SPACING, squareBottom);
		mHueRect.set(right - BAR_WIDTH, top, right, squareBottom);
		mAlphaRect.set(left, bottom - BAR_WIDTH, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Rectangles not yet sized are computed from the current view size.
		if (mSatValRect.isEmpty())
		{
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
		int hueColor = Color.HSVToColor(new float[] { mHue, 1f, 1f });
		// White to pure hue across gives saturation; the second, vertical layer fades from
		// transparent to black to give value.
		mPaint.setShader(new LinearGradient(mSatValRect.left, 0, mSatValRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
		canvas.drawRect(mSatValRect, mPaint);
		mPaint.setShader(new LinearGradient(0, mSatValRect.top, 0, mSatValRect.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(mSatValRect, mPaint);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++)
		{
			// Hues run from 360 at the top down to 0 at the bottom in 60-degree steps, matching
			// the marker and touch mapping.
			hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
		}
		mPaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(mHueRect, mPaint);
		mPaint.setShader(null);

		if (mShowAlphaSlider)
		{
			int opaque = Color.HSVToColor(new float[] { mHue, mSat, mVal });
			// The alpha bar fades from the opaque colour at the left to the same RGB with alpha 0
			// at the right.
			mPaint.setShader(new LinearGradient(mAlphaRect.left, 0, mAlphaRect.right, 0, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
			canvas.drawRect(mAlphaRect, mPaint);
			mPaint.setShader(null);
		}

		// markers of the current values
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3f);
		mPaint.setColor(Color.WHITE);
		float x = mSatValRect.left + mSat * mSatValRect.width();
		float y = mSatValRect.top + (1f - mVal) * mSatValRect.height();
		canvas.drawCircle(x, y, 8f, mPaint);
		// Hue 180 puts the marker at the middle of the bar.
		float hy = mHueRect.top + (1f - mHue / 360f) * mHueRect.height();
		canvas.drawRect(mHueRect.left, hy - 2f, mHueRect.right, hy + 2f, mPaint);
		if (mShowAlphaSlider)
		{
			// Alpha 255 sits at the left edge and 0 at the right.
			float ax = mAlphaRect.left + (1f - mAlpha / 255f) * mAlphaRect.width();
			canvas.drawRect(ax - 2f, mAlphaRect.top, ax + 2f, mAlphaRect.bottom, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The part is picked only on down; later moves keep changing that part even outside
			// it, since values are clamped to its range.
			mTracking = mSatValRect.contains(x, y) ? 1 : mHueRect.contains(x, y) ? 2 : (mShowAlphaSlider && mAlphaRect.contains(x, y)) ? 3 : 0;
		}
		if (mTracking == 0)
		{
			// Touches that began outside every part go to the default View handling.
			return super.onTouchEvent(event);
		}
		if (mTracking == 1)
		{
			mSat = clamp((x - mSatValRect.left) / mSatValRect.width());
			mVal = 1f - clamp((y - mSatValRect.top) / mSatValRect.height());
		}
		else if (mTracking == 2)
		{
			// A touch a quarter of the way down the bar gives hue 270.
			mHue = 360f * (1f - clamp((y - mHueRect.top) / mHueRect.height()));
		}
		else
		{
			mAlpha = Math.round(255f * (1f - clamp((x - mAlphaRect.left) / mAlphaRect.width())));
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// The final position is applied before tracking ends.
			mTracking = 0;
		}
		if (mListener != null)
		{
			mListener.onColorChanged(getColor());
		}
		invalidate();
		return true;
	}

	private static float clamp(float f)
	{
		return f < 0f ? 0f : f > 1f ? 1f : f;
	}
}
