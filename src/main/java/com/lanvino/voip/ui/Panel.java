/*
 * Moves both children together by setting translationX, with mOffset holding the current shift.
 * onLayout puts them back at the rest position for mOpen, and onTouchEvent drags them between that
 * position and 0. On release the panel settles open or closed through setOpen and then tells the
 * listener. The panel's content description is drawn over the handle after the children.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A slider of the incoming call screen: a handle that the user drags across, pulling the content
 * (the trail) behind it. With android:gravity="left" the content starts hidden on the left and
 * the reported position runs from -contentWidth (closed) up to 0 (open); with "right" it runs from
 * +contentWidth down to 0. Released within a third of the content width from the end, the panel
 * opens; otherwise it springs back closed. The handle carries the panel's word, its content
 * description.
 */
public class Panel extends LinearLayout {

	public interface OnPanelListener {
		public void onPanelOpened(Panel panel);
		public void onPanelMoved(Panel panel, float posX, float posY);
		public void onPanelClosed(Panel panel);
		public void onPanelFling(Panel panel, float velocityY);
	}

	/**
	 * Pixels per second, since the velocity is computed per 1000 ms.
	 */
	private static final int FLING_VELOCITY = 1000;

	private ImageView mHandle;
	private ImageView mContent;
	private boolean mFromLeft;
	private boolean mOpen = false;
	private boolean mCanFling = true;
	private boolean mDragging = false;
	private float mDownX;
	/**
	 * The offset at touch-down, so the drag follows the finger relative to where it started.
	 */
	private float mDownOffset;
	private float mOffset;
	private VelocityTracker mVelocityTracker;
	private OnPanelListener mListener;

	public Panel(Context context) {
		this(context, null);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int gravity = Gravity.LEFT;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
			gravity = a.getInt(0, Gravity.LEFT);
			a.recycle();
		}
		// Any horizontal gravity other than right, including none or center, counts as from-left.
		mFromLeft = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT;
		mHandle = new ImageView(context);
		mContent = new ImageView(context);
		mContent.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutParams contentParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		LayoutParams handleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The handle is placed at the edge that leads into the open direction: after the content
		// for left, before it for right.
		if (mFromLeft) {
			addView(mContent, contentParams);
			addView(mHandle, handleParams);
		} else {
			addView(mHandle, handleParams);
			addView(mContent, contentParams);
		}
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public void setCanFling(boolean canFling) {
		mCanFling = canFling;
	}

	public void setHandle(int resId) {
		mHandle.setImageResource(resId);
	}

	public void setContent(int resId) {
		mContent.setImageResource(resId);
	}

	public int getContentWidth() {
		return mContent.getWidth();
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Moves the slider to its open or closed end without telling the listener.
	 */
	public void setOpen(boolean open, boolean animate) {
		mOpen = open;
		mDragging = false;
		moveTo(open ? 0 : closedOffset(), animate);
	}

	private float closedOffset() {
		return mFromLeft ? -getContentWidth() : getContentWidth();
	}

	private void moveTo(float offset, boolean animate) {
		mOffset = offset;
		// Both children shift by the same amount, so the handle and its content trail move as one.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (animate) {
				child.animate().translationX(offset);
			} else {
				child.setTranslationX(offset);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A relayout during a drag would otherwise snap the slider away from the finger.
		if (!mDragging) {
			moveTo(mOpen ? 0 : closedOffset(), false);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// getX includes the translation, so the word follows the moving handle.
		WordImageButton.drawWord(this, canvas, getContentDescription(), mHandle.getX() + mHandle.getWidth() / 2f, getHeight() / 2f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only a down on the handle's shifted position while closed starts a drag.
			float handleLeft = mHandle.getLeft() + mOffset;
			if (mOpen || event.getX() < handleLeft || event.getX() > handleLeft + mHandle.getWidth()) {
				return false;
			}
			mDragging = true;
			mDownX = event.getX();
			mDownOffset = mOffset;
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				mVelocityTracker.addMovement(event);
				float offset = mDownOffset + event.getX() - mDownX;
				float closed = closedOffset();
				// With gravity left and width 300, closed is -300; an offset of -350 becomes -300
				// and 20 becomes 0.
				offset = mFromLeft ? Math.max(closed, Math.min(0, offset)) : Math.min(closed, Math.max(0, offset));
				moveTo(offset, false);
				if (mListener != null) {
					mListener.onPanelMoved(this, offset, 0);
				}
			}
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mDragging) {
				return false;
			}
			mDragging = false;
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// A fling counts only toward the open side and above the threshold.
			boolean flung = mCanFling && (mFromLeft ? velocityX > FLING_VELOCITY : velocityX < -FLING_VELOCITY);
			boolean open = event.getActionMasked() == MotionEvent.ACTION_UP
					&& (flung || Math.abs(mOffset) <= getContentWidth() / 3);
			// The panel settles before the listener hears the outcome.
			setOpen(open, true);
			if (mListener != null) {
				if (flung) {
					mListener.onPanelFling(this, velocityX);
				}
				if (open) {
					mListener.onPanelOpened(this);
				} else {
					mListener.onPanelClosed(this);
				}
			}
			return true;
		default:
			return mDragging;
		}
	}
}
