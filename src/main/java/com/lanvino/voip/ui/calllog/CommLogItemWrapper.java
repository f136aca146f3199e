/*
 * Caches the child views of one call log row layout. Each getter finds its view under the row's
 * base view on first use and keeps it, so rebinding a row through the same wrapper skips repeated
 * findViewById calls. A null result is not cached and is looked up again next time.
 */
package com.lanvino.voip.ui.calllog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * This class is responsible for holding reference to XML call log item views.
 */
class CommLogItemWrapper {
	
	/**
	 * These package-private fields are caches for the getters below, and reading one directly
	 * gives null until its getter has run.
	 */
	ImageView mCallTypeIcon;
	ImageView mCallIcon;
	ImageView mTransferIcon;
	TextView mFirstName;
	TextView mLastName;
	TextView mNumber;
	/**
	 * Backs getDuration, which fills it from the call-time view id.
	 */
	TextView mDate;
	TextView mLabel;
	ImageView mCallRecordedIndicator;
	
	/**
	 * Root of the row layout. Every lookup searches only below it, so one wrapper belongs to one
	 * row view.
	 */
	View mBaseView;
	 
	public CommLogItemWrapper(View baseView){
		this.mBaseView = baseView;
	}
	
	public ImageView getCallTypeIcon(){
		if (this.mCallTypeIcon == null){
			this.mCallTypeIcon = (ImageView ) this.mBaseView.findViewById(R.id.ivCallType_CommLogMain);
		}
		return this.mCallTypeIcon;
	}
	
	public ImageView getCallIcon(){
		if (this.mCallIcon == null){
			this.mCallIcon = (ImageView ) this.mBaseView.findViewById(R.id.ivCall_CommLogMain);
		}
		return this.mCallIcon;
	}
	
	public ImageView getTransferIcon(){
		if (this.mTransferIcon == null){
			this.mTransferIcon = (ImageView ) this.mBaseView.findViewById(R.id.ivTransfer_CommLogMain);
		}
		return this.mTransferIcon;
	}
	
	public TextView getLastName(){
		if (this.mLastName == null){
			this.mLastName = (TextView ) this.mBaseView.findViewById(R.id.tvLastName_CommLogMain);
		}
		return this.mLastName;
	}

	public TextView getFirstName(){
		if (this.mFirstName == null){
			this.mFirstName = (TextView ) this.mBaseView.findViewById(R.id.tvFirstName_CommLogMain);
		}
		return this.mFirstName;
	}
	
	public TextView getNumber(){
		if (this.mNumber == null){
			this.mNumber = (TextView ) this.mBaseView.findViewById(R.id.tvExtension_CommLogMain);
		}
		return this.mNumber;
	}
	
	/**
	 * Returns the call-time view, cached in mDate.
	 */
	public TextView getDuration(){
		if (this.mDate == null){
			this.mDate = (TextView ) this.mBaseView.findViewById(R.id.tvCallTime_CommLogMain);
		}
		return this.mDate;
	}

	public TextView getLabel(){
		if (this.mLabel == null) {
			this.mLabel = (TextView) this.mBaseView.findViewById(R.id.tvLabel_CommLogMain);
		}
		return this.mLabel;
	}

	public ImageView getCallRecordedIndicator() {
		if (this.mCallRecordedIndicator == null) {
			this.mCallRecordedIndicator = (ImageView) this.mBaseView.findViewById(R.id.ivCallRecordedIndicator_CommLogMain);
		}
		return this.mCallRecordedIndicator;
	}
}
