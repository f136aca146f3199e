/*
 * Draws the held colour in a rectangle, inset one pixel from a gray fill; setColor redraws the
 * view.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour as a filled box with a thin border.
 */
public class ColorPickerPanelView extends View
{
	private static final float BORDER_WIDTH = 1f;

	private int mColor = Color.BLACK;
	private Paint mPaint = new Paint();

	public ColorPickerPanelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setColor(int color)
	{
		mColor = color;
		invalidate();
	}

	public int getColor()
	{
		return mColor;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.GRAY);
		// Gray first covers the whole view, then the colour inset by BORDER_WIDTH leaves a gray
		// ring; a translucent colour shows the gray through it.
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(mColor);
		canvas.drawRect(BORDER_WIDTH, BORDER_WIDTH, getWidth() - BORDER_WIDTH, getHeight() - BORDER_WIDTH, mPaint);
	}
}
