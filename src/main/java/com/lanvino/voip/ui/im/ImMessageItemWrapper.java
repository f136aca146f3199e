/*
 * Holds one inflated message row and the message type it was inflated for. It finds the row's text
 * view and error icon by id the first time each is requested and keeps them for later calls. The
 * list adapter stores one instance in each row's tag and compares the stored type to decide
 * whether that row can be reused.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.facebook.android.R;

class ImMessageItemWrapper {
	
	private View mBaseView;
	private TextView mMessageText;
	private ImageView mMessageErrorSymbol;
	private EInstantMessageType mMessageType;
	
	public ImMessageItemWrapper(View aBaseView, EInstantMessageType aMessageType) {
		mBaseView = aBaseView;
		mMessageType = aMessageType;
	}

	public TextView getMessageText() {
		if (mMessageText == null) {
			mMessageText = (TextView)mBaseView.findViewById(R.id.im_message_item_tvMessageText);
		}
		return mMessageText;
	}
	
	public ImageView getErrorSymbol() {
		if (mMessageErrorSymbol == null) {
			mMessageErrorSymbol = (ImageView)mBaseView.findViewById(R.id.im_message_item_ivMessageErrorSynbol);
		}
		return mMessageErrorSymbol;
	}
	
	public EInstantMessageType getMessageType() {
		return mMessageType;
	}
}
