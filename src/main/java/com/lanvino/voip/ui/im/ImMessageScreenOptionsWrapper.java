/*
 * Gives typed access to the entries of a message screen's options dialog: the title layout and
 * text, plus the contact-info, canned-message and call entries, each with a layout, an icon and a
 * divider. Each getter calls the dialog's findViewById on its first use and keeps the result in a
 * field, so later calls skip the lookup. A lookup that returns null is not stored and is tried
 * again on the next call. The dialog's content must already be set when a getter first runs.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.R;

class ImMessageScreenOptionsWrapper {

	private Dialog mBaseDialog;
	private RelativeLayout mTitleLayout;
	private TextView mTitle;
	private LinearLayout mContactInfoLayout;
	private ImageView mContactInfoIcon;
	private LinearLayout mCannedMsgLayout;
	private ImageView mCannedMsgIcon;
	private LinearLayout mCallLayout;
	private ImageView mCallIcon;
	private View mContactInfoDivider;
	private View mCannedMsgDivider;
	private View mCallDivider;
	
	/**
	 * Nothing is looked up here; each getter does its own lookup the first time it is called.
	 */
	public ImMessageScreenOptionsWrapper(Dialog aBaseDialog) {
		mBaseDialog = aBaseDialog;
	}
	
	public RelativeLayout getTitleLayout() {
		if (mTitleLayout == null) {
			mTitleLayout = (RelativeLayout)mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutTitle);
		}
		return mTitleLayout;
	}
	
	public TextView getTitleText() {
		if (mTitle == null) {
			mTitle = (TextView)mBaseDialog.findViewById(R.id.im_msgscr_opt_textTitle);
		}
		return mTitle;
	}
	
	public LinearLayout getCannedMsgLayout() {
		if (mCannedMsgLayout == null) {
			mCannedMsgLayout = (LinearLayout)mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutCannedMsg);
		}
		return mCannedMsgLayout;
	}

	public ImageView getCannedMsgImage() {
		if (mCannedMsgIcon == null) {
			mCannedMsgIcon = (ImageView)mBaseDialog.findViewById(R.id.im_msgscr_opt_iconCannedMsg);
		}
		return mCannedMsgIcon;
	}
	
	public View getCannedMsgDivider() {
		if (mCannedMsgDivider == null) {
			// The divider is returned as a plain View with no cast, so any view type with this id
			// is accepted.
			mCannedMsgDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerCannedMsg);
		}
		return mCannedMsgDivider;
	}

	public LinearLayout getCallLayout() {
		if (mCallLayout == null) {
			mCallLayout = (LinearLayout)mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutCall);
		}
		return mCallLayout;
	}
	
	public ImageView getCallImage() {
		if (mCallIcon == null) {
			mCallIcon = (ImageView)mBaseDialog.findViewById(R.id.im_msgscr_opt_iconCall);
		}
		return mCallIcon;
	}	
	public View getCallDivider() {
		if (mCallDivider == null) {
			mCallDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerCall);
		}
		return mCallDivider;
	}


	
	
	public LinearLayout getContactInfoLayout() {
		if (mContactInfoLayout == null) {
			mContactInfoLayout = (LinearLayout)mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutContactInfo);
		}
		return mContactInfoLayout;
	}

	public ImageView getContactInfoImage() {
		if (mContactInfoIcon == null) {
			mContactInfoIcon = (ImageView)mBaseDialog.findViewById(R.id.im_msgscr_opt_iconContactInfo);
		}
		return mContactInfoIcon;
	}

	public View getContactInfoDivider() {
		if (mContactInfoDivider == null) {
			mContactInfoDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerContactInfo);
		}
		return mContactInfoDivider;
	}
}
