/*
 * Forwards each touch phase to its registered ScrollCallbacks before the list's own handling, and
 * turns move events into a drag distance from the down point. super.onTouchEvent still gets every
 * event, so normal scrolling keeps working.
 */
package com.lanvino.common.customelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A ListView that reports its touches and drags to ScrollCallbacks.
 */
public class ObservableListView extends ListView {

	private ArrayList<ScrollCallback> mCallbacks = new ArrayList<ScrollCallback>();
	/**
	 * Y of the last ACTION_DOWN in view pixels; every move is measured against it.
	 */
	private float mDownY;

	public ObservableListView(Context context) {
		super(context);
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addCallback(ScrollCallback callback) {
		// Null and duplicate callbacks are skipped, so each one is told once per event.
		if (callback != null && !mCallbacks.contains(callback))
			mCallbacks.add(callback);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// Iterates a copy so a callback may add another callback without a
			// ConcurrentModificationException.
			for (ScrollCallback cb : new ArrayList<ScrollCallback>(mCallbacks))
				cb.onFingerDown();
			break;
		case MotionEvent.ACTION_MOVE:
			for (ScrollCallback cb : new ArrayList<ScrollCallback>(mCallbacks))
				cb.onScrollChanged(ev.getY() - mDownY);
			break;
		case MotionEvent.ACTION_UP:
			for (ScrollCallback cb : new ArrayList<ScrollCallback>(mCallbacks))
				cb.onFingerUp();
			break;
		case MotionEvent.ACTION_CANCEL:
			for (ScrollCallback cb : new ArrayList<ScrollCallback>(mCallbacks))
				cb.onCancel();
			break;
		}
		return super.onTouchEvent(ev);
	}
}
