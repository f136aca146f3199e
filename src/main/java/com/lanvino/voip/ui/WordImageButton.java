package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton whose art is a plain placeholder shape: it writes its word, the content
 * description (a string resource, or one the code sets), over the shape, in white edged with black
 * so that it reads on any colour, and is at least as wide as the word.
 */
public class WordImageButton extends ImageButton {

	public WordImageButton(Context context) {
		super(context);
	}

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WordImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setContentDescription(CharSequence word) {
		super.setContentDescription(word);
		// A new word can change the width that onMeasure asks for.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		CharSequence word = getContentDescription();
		if (word == null)
			return;
		// The button is widened to the word, never narrowed, and resolveSize keeps it within the
		// parent's spec. Example: a word of 40.2 px with padding 8 + 8 asks for 41 + 16 = 57.
		int width = (int) Math.ceil(wordPaint(this).measureText(word.toString())) + getPaddingLeft() + getPaddingRight();
		if (width > getMeasuredWidth())
			setMeasuredDimension(resolveSize(width, widthMeasureSpec), getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawWord(this, canvas, getContentDescription(), getWidth() / 2f, getHeight() / 2f);
	}

	/** Writes the word of a control of the given view centred on (x, y). */
	static void drawWord(View view, Canvas canvas, CharSequence word, float x, float y) {
		if (word == null || word.length() == 0)
			return;
		Paint paint = wordPaint(view);
		// ascent is negative, so this centres the glyphs on y. Example: ascent -30 and descent 8
		// put the baseline 11 below y.
		float baseline = y - (paint.ascent() + paint.descent()) / 2;
		// The black stroke is drawn first and the white fill over it, so only the outer half of
		// the stroke shows as an edge.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawText(word.toString(), x, baseline, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawText(word.toString(), x, baseline, paint);
	}

	/**
	 * A new Paint on each call, because drawWord changes its style and colour.
	 */
	private static Paint wordPaint(View view) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, view.getResources().getDisplayMetrics()));
		// The stroke is a quarter of the text size; half of it lies outside the glyphs.
		paint.setStrokeWidth(paint.getTextSize() / 4);
		return paint;
	}
}
