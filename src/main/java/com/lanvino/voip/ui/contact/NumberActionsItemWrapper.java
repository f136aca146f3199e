/*
 * Gives lazy, cached access to the views of a dialog that shows the actions for a contact's
 * number. These are an account chooser with its label and arrow icon, plus rows for SMS, call,
 * prefix call, video call and transfer, each with a number label and a divider. Each getter looks
 * up its view in the dialog by id on its first call and keeps the result in a field, so later
 * calls skip the search. The dialog's content must already be set before any getter runs. If a
 * lookup finds nothing, the getter returns null and searches again on the next call, because only
 * a non-null field stops the search.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * The cached views are never cleared and the dialog is only set in the constructor, so one wrapper
 * serves a single dialog for its whole life.
 */
class NumberActionsItemWrapper {
	/**
	 * The dialog whose findViewById every getter searches.
	 */
	private Dialog mBaseDialog;
	private TextView mAccount;
	private TextView mSmsNumber;
	private TextView mCallNumber;
	private TextView mPrefixCallNumber;
	private TextView mVideoNumber;
	private TextView mTransferNumber;
	
	/**
	 * Typed only as ViewGroup, so any container with this id works; the row getters instead cast
	 * to LinearLayout.
	 */
	private ViewGroup mAccountChooser;
	
	private LinearLayout mSmsSender;
	private LinearLayout mCaller;
	private LinearLayout mPrefixCaller;
	private LinearLayout mVideoCaller;
	private LinearLayout mTransfer;
	private ImageView mAccountChooserIcon;
	private View mDividerCall;
	private View mDividerPrefixCall;
	private View mDividerVideo;
	private View mDividerSms;
	private View mDividerTransfer;

	
	public NumberActionsItemWrapper(Dialog aBaseDialog) {
		mBaseDialog = aBaseDialog;
	}
	
	public TextView getAccount() {
		if(mAccount == null) {
			// A missing id gives null, which passes the cast. A view of another type throws
			// ClassCastException on the first call.
			mAccount = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvAccount);
		}
		
		return mAccount;
	}
	
	public TextView getSmsNumber() {
		if(mSmsNumber == null) {
			mSmsNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvSmsNumber);
		}
		
		return mSmsNumber;
	}
	
	public TextView getCallNumber() {
		if(mCallNumber == null) {
			mCallNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvCallNumber);
		}
		
		return mCallNumber;
	}
	
	public TextView getPrefixCallNumber() {
		if(mPrefixCallNumber == null) {
			mPrefixCallNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvPrefixCallNumber);
		}
		
		return mPrefixCallNumber;
	}
	
	public TextView getVideoNumber() {
		if(mVideoNumber == null) {
			mVideoNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvVideoNumber);
		}
		
		return mVideoNumber;
	}
	
	public TextView getTransferNumber() {
		if(mTransferNumber == null) {
			mTransferNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvTransferNumber);
		}
		
		return mTransferNumber;
	}
	
	public ViewGroup getAccountChooser() {
		if(mAccountChooser == null) {
			mAccountChooser = (ViewGroup) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_rlAccounts);
		}
		
		return mAccountChooser;
	}
	
	public LinearLayout getSmsSender() {
		if(mSmsSender == null) {
			mSmsSender = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llSms);
		}
		
		return mSmsSender;
	}
	
	public LinearLayout getCaller() {
		if(mCaller == null) {
			mCaller = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llCall);
		}
		
		return mCaller;
	}
	
	public LinearLayout getPrefixCaller() {
		if(mPrefixCaller == null) {
			mPrefixCaller = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llPrefixCall);
		}
		
		return mPrefixCaller;
	}
	
	public LinearLayout getVideoCaller() {
		if(mVideoCaller == null) {
			mVideoCaller = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llVideoCall);
		}
		
		return mVideoCaller;
	}
	
	public LinearLayout getTransfer() {
		if(mTransfer == null) {
			mTransfer = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llTransfer);
		}
		
		return mTransfer;
	}
	
	public ImageView getAccountChooserIcon() {
		if(mAccountChooserIcon == null) {
			mAccountChooserIcon = (ImageView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_ivArrowIcon);
		}
		
		return mAccountChooserIcon;
	}
	
	/**
	 * Dividers are returned as plain View with no cast, so any view type with the id is accepted.
	 */
	public View getDividerCall() {
		if(mDividerCall == null) {
			mDividerCall = mBaseDialog.findViewById(R.id.buddy_vcard_dividerCall);
		}
		
		return mDividerCall;
	}
	
	public View getDividerPrefixCall() {
		if(mDividerPrefixCall == null) {
			mDividerPrefixCall = mBaseDialog.findViewById(R.id.buddy_vcard_dividerPrefixCall);
		}
		
		return mDividerPrefixCall;
	}
	
	public View getDividerVideo() {
		if(mDividerVideo == null) {
			mDividerVideo = mBaseDialog.findViewById(R.id.buddy_vcard_dividerVideo);
		}
		
		return mDividerVideo;
	}
	
	public View getDividerSms() {
		if(mDividerSms == null) {
			mDividerSms = mBaseDialog.findViewById(R.id.buddy_vcard_dividerSms);
		}
		
		return mDividerSms;
	}
	
	public View getDividerTransfer() {
		if(mDividerTransfer == null) {
			mDividerTransfer = mBaseDialog.findViewById(R.id.buddy_vcard_dividerTransfer);
		}
		
		return mDividerTransfer;
	}
}
