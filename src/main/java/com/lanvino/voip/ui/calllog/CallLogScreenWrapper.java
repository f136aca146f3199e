/*
 * Finds each filter tab in the screen layout the first time it is asked for and caches it. Later
 * getter calls then skip another findViewById.
 */
package com.lanvino.voip.ui.calllog;

import android.view.View;
import android.widget.Button;

import com.facebook.android.R;

/**
 * This class is responsible for holding references to the call log filter buttons.
 */
class CallLogScreenWrapper {

	/**
	 * Each field stays null until its getter runs, and a lookup that returns null is tried again
	 * on the next call.
	 */
	private Button mButtonSwitchToOut, mButtonSwitchToIn, mButtonSwitchToMissed, mButtonSwitchToAll;
	private View mBaseView;

	/**
	 * The base view is expected to contain the four tab ids; if one is missing, its getter returns
	 * null.
	 */
	public CallLogScreenWrapper(View baseView) {
		mBaseView = baseView;
	}

	public Button getButtonFilterAll() {
		if (mButtonSwitchToAll == null) {
			mButtonSwitchToAll = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterAll);
		}
		return mButtonSwitchToAll;
	}

	public Button getButtonFilterIn() {
		if (mButtonSwitchToIn == null) {
			mButtonSwitchToIn = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterIn);
		}
		return mButtonSwitchToIn;
	}

	public Button getButtonFilterOut() {
		if (mButtonSwitchToOut == null) {
			mButtonSwitchToOut = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterOut);
		}
		return mButtonSwitchToOut;
	}

	public Button getButtonFilterMissed() {
		if (mButtonSwitchToMissed == null) {
			mButtonSwitchToMissed = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterMissed);
		}
		return mButtonSwitchToMissed;
	}
}
