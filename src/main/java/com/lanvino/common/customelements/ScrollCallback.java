package com.lanvino.common.customelements;

/**
 * Told by an ObservableListView about the touches and the drag on it.
 */
public interface ScrollCallback {
	/**
	 * Called on ACTION_DOWN, before any onScrollChanged of the same touch.
	 */
	public void onFingerDown();

	public void onFingerUp();

	/** The touch was cancelled (for example taken over by a parent). */
	public void onCancel();

	/**
	 * The finger was dragged; scrollY is the vertical distance in pixels from where it went down
	 * (positive when pulled down).
	 */
	public void onScrollChanged(float scrollY);
}
