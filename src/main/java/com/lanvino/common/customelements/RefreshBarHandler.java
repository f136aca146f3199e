/*
 * The handler hides the refresh view and registers itself with the list as soon as it is built.
 * Each gesture is judged from its down event, and its state is always cleared on release or
 * cancel.
 */
package com.lanvino.common.customelements;

import android.view.View;
import android.view.ViewGroup;

import com.lanvino.voip.ui.MainActivity;

/**
 * Pull to refresh for the contact list: pulling the list down while it is at its top shows the
 * refresh bar, and letting go after a pull of PULL_DISTANCE_DP reloads the contacts.
 */
public class RefreshBarHandler implements ScrollCallback {

	/**
	 * Converted to pixels by display density in onFingerUp; for example, 80 dp at density 2 needs
	 * a 160 pixel pull.
	 */
	private static final float PULL_DISTANCE_DP = 80;

	private ViewGroup mRefreshView;
	private ObservableListView mList;
	private MainActivity mMainActivity;
	private boolean mPulling;
	private float mPulled;

	public RefreshBarHandler(ViewGroup refreshView, ObservableListView list, MainActivity mainActivity) {
		if (refreshView == null || list == null || mainActivity == null)
			throw new IllegalArgumentException("All params must be non-null values!");
		mRefreshView = refreshView;
		mList = list;
		mMainActivity = mainActivity;
		mRefreshView.setVisibility(View.GONE);
		mList.addCallback(this);
	}

	@Override
	public void onFingerDown() {
		// Decided once per gesture at finger down; when the list is not at its top, the whole drag
		// is ignored.
		mPulling = isListAtTop();
		mPulled = 0;
	}

	@Override
	public void onScrollChanged(float scrollY) {
		if (!mPulling)
			return;
		mPulled = scrollY;
		// Dragging back above the start point hides the bar again.
		mRefreshView.setVisibility(scrollY > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onFingerUp() {
		float minPull = PULL_DISTANCE_DP * mList.getResources().getDisplayMetrics().density;
		if (mPulling && mPulled >= minPull && mMainActivity.getUIController() != null)
			mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
		// Always clears the state, whether or not a reload ran, so the next gesture starts fresh.
		onCancel();
	}

	@Override
	public void onCancel() {
		mPulling = false;
		mPulled = 0;
		mRefreshView.setVisibility(View.GONE);
	}

	private boolean isListAtTop() {
		return mList.getFirstVisiblePosition() == 0
				&& (mList.getChildCount() == 0 || mList.getChildAt(0).getTop() >= mList.getPaddingTop());
	}
}
