/*
 * Caches the child views of one session list row: the presence icon, unread-message count, first
 * and last name, and last message text and date. Each view is found by id under the row the first
 * time its getter is called and kept for later calls. A lookup that returns null is not stored, so
 * it is repeated on the next call.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

class ImSessionItemWrapper {
	
	private View mBaseView;
	private TextView mContactFirstName;
	private TextView mContactLastName;
	private TextView mContactStatus;
	private TextView mLastMessage;
	private ImageView mContactPrasence;
	private TextView mUnreadMessages;
	
	public ImSessionItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public ImageView getContactPresence() {
		if (mContactPrasence == null) {
			mContactPrasence = (ImageView)mBaseView.findViewById(R.id.im_session_item_ivContactPresence);
		}
		return mContactPrasence;
	}
	
	public TextView getUnreadMessages() {
		if (mUnreadMessages == null) {
			mUnreadMessages = (TextView)mBaseView.findViewById(R.id.im_session_item_tvUnreadMessages);
		}
		return mUnreadMessages;
	}	

	public TextView getContactFirstName() {
		if (mContactFirstName == null) {
			mContactFirstName = (TextView)mBaseView.findViewById(R.id.im_session_item_first_name);
		}
		return mContactFirstName;
	}

	public TextView getContactLastName() {
		if (mContactLastName == null) {
			mContactLastName = (TextView)mBaseView.findViewById(R.id.im_session_item_last_name);
		}
		return mContactLastName;
	}

	/**
	 * The text view is stored in mContactStatus and the date view below in mLastMessage. Go by the
	 * getter, not the field name, when changing either one.
	 */
	public TextView getLastMessageText() {
		if (mContactStatus == null) {
			mContactStatus = (TextView)mBaseView.findViewById(R.id.im_session_item_tvLastMessageText);
		}
		return mContactStatus;
	}
	
	public TextView getLastMessageDate() {
		if (mLastMessage == null) {
			mLastMessage = (TextView)mBaseView.findViewById(R.id.im_session_item_tvLastMessageDate);
		}
		return mLastMessage;
	}
}
