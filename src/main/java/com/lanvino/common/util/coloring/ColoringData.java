/*
 * Holds how one view should be colored: a view ID, foreground and background settings, a coloring
 * mode and a fade flag. Both constructors go through init, and the four-argument form passes false
 * for fade. The getters then return the stored values unchanged.
 */
package com.lanvino.common.util.coloring;

import com.lanvino.common.controller.settings.ESetting;

public class ColoringData {

	private int mViewID;
	private ESetting mForegroundColor;
	private ESetting mBackgroundColor;
	private ColoringHelper.EColoringMode mMode;
	private boolean mShouldFade;

	public ColoringData(int _viewID, ESetting _fgColor, ESetting _bgColor, ColoringHelper.EColoringMode _mode) {
		init(_viewID, _fgColor, _bgColor, _mode, false);
	}

	public ColoringData(int _viewID, ESetting _fgColor, ESetting _bgColor, ColoringHelper.EColoringMode _mode, boolean shouldFadeStateList) {
		init(_viewID, _fgColor, _bgColor, _mode, shouldFadeStateList);
	}

	/**
	 * This is package-private, so code in the same package can call it again after construction
	 * and overwrite every field.
	 */
	void init(int _viewID, ESetting _fgColor, ESetting _bgColor, ColoringHelper.EColoringMode _mode, boolean shouldFadeStateList) {
		mViewID = _viewID;
		mForegroundColor = _fgColor;
		mBackgroundColor = _bgColor;
		mMode = _mode;
		mShouldFade = shouldFadeStateList;
	}
	
	public int getViewID() {
		return mViewID;
	}

	public ESetting getForegroundColor() {
		return mForegroundColor;
	}

	public ESetting getBackgroundColor() {
		return mBackgroundColor;
	}

	public ColoringHelper.EColoringMode getMode() {
		return mMode;
	}
	
	public boolean shouldFade() {
		return mShouldFade;
	}

	/**
	 * Null settings or a null mode print as NULL, and the view ID is left out of the text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Background: " + (mBackgroundColor == null ? "NULL" : mBackgroundColor.getName()) + "\n" + 
					", foreground: " + (mForegroundColor == null ? "NULL" : mForegroundColor.getName()) + "\n" + 
					", mode: " + (mMode == null ? "NULL" : mMode.name()) + "\n" + 
					", fade: " + shouldFade() + "\n\n");
		return sb.toString();
	}

}
