/*
 * Gives typed access to the session screen header's views: the filter bar, the presence status and
 * new-session buttons, the personal status text and its layout, and the SMS title. Each getter
 * looks its view up by id under the base view on its first call and reuses the stored reference
 * afterwards. Nothing is looked up in the constructor, so the base view must already contain the
 * header when a getter first runs. A missing id returns null and is looked up again on the next
 * call.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

class ImSessionScreenHeaderWrapper {
	
	private View mBaseView;
	
	private LinearLayout mSessionFilter;
	private ImageButton mPresenceStatus;
	private ImageButton mNewImSession;
	private TextView mPersonalStatus;
	private LinearLayout mPersonalStatusLayout;
	private TextView mSmsTitle;

	/**
	 * Only the base view is stored here; each child view is found on the first call to its getter.
	 */
	public ImSessionScreenHeaderWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public LinearLayout getSessionFilter() {
		if (mSessionFilter == null) {
			mSessionFilter = (LinearLayout)mBaseView.findViewById(R.id.im_session_screen_llSessionFilter);
		}
		return mSessionFilter;
	}
	
	public ImageButton getPresenceStatus() {
		if (mPresenceStatus == null) {
			mPresenceStatus = (ImageButton)mBaseView.findViewById(R.id.im_session_screen_ibPresenceStatus);
		}
		return mPresenceStatus;
	}	
	
	public ImageButton getNewImSession() {
		if (mNewImSession == null) {
			mNewImSession = (ImageButton)mBaseView.findViewById(R.id.im_session_screen_ibNewSession);
		}
		return mNewImSession;
	}		
	
	public TextView getPersonalStatus() {
		if (mPersonalStatus == null) {
			mPersonalStatus = (TextView)mBaseView.findViewById(R.id.im_session_screen_tvPersonalStatus);
		}
		return mPersonalStatus;
	}
	
	public TextView getSmsTitle() {
		if (mSmsTitle == null) {
			mSmsTitle = (TextView)mBaseView.findViewById(R.id.im_session_screen_sms_title);
		}
		return mSmsTitle;
	}
	
	public LinearLayout getPersonalStatusLayout() {
		if (mPersonalStatusLayout == null) {
			mPersonalStatusLayout = (LinearLayout)mBaseView.findViewById(R.id.im_session_screen_llPersonalStatus);
		}
		return mPersonalStatusLayout;
	}
}
