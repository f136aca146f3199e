package com.lanvino.voip.ui.phone;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips the in-call panel around its vertical axis between the call controls and the DTMF keypad:
 * at half way the first view is hidden and the second shown. reverse() flips back.
 */
public class DtmfFlipAnimation extends Animation {

	private static final long DURATION = 400;

	private View mFromView;
	private View mToView;
	/**
	 * Set once the views have been swapped at half way. reverse() clears it so the next run swaps
	 * again.
	 */
	private boolean mSwapped = false;
	private float mCenterX;
	private float mCenterY;
	private Camera mCamera;

	public DtmfFlipAnimation(View fromView, View toView) {
		mFromView = fromView;
		mToView = toView;
		setDuration(DURATION);
		// Once the animation ends its transformation is dropped; the visibility swap is what
		// remains.
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Swaps the two views: the animation then hides the second view and shows the first.
	 */
	public void reverse() {
		View tmp = mFromView;
		mFromView = mToView;
		mToView = tmp;
		mSwapped = false;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The pivot is the center of the animated view.
		mCenterX = width / 2.0f;
		mCenterY = height / 2.0f;
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle runs 0..90, then jumps to -90..0 at half way. At t=0.75 it is 135 - 180 = -45,
		// so the new view turns in from edge-on instead of showing mirrored.
		float degrees = 180.0f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180.0f;
			if (!mSwapped) {
				mSwapped = true;
				mFromView.setVisibility(View.GONE);
				mToView.setVisibility(View.VISIBLE);
			}
		}
		final Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moving to the origin and back makes the rotation turn around the view's center, not its
		// top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
