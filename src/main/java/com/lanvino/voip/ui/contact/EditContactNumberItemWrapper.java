/*
 * Wraps one phone-number row view and finds its type button, number field and delete button by id
 * on the first request, then caches each one for later calls. The number field gets this wrapper
 * as its long-click listener, and returning true from onLongClick consumes the long press.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.android.R;

class EditContactNumberItemWrapper implements View.OnLongClickListener {

	private View mBaseView;
	private Button mPhoneType;
	private ImageButton mDelete;
	private EditText mNumber;
	
	public EditContactNumberItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public Button getPhoneType() {
		if (mPhoneType == null) {
			mPhoneType = (Button)mBaseView.findViewById(R.id.contacts_edit_item_bPhoneType);
		}
		return mPhoneType;
	}

	public EditText getNumber() {
		if (mNumber == null) {
			mNumber = (EditText)mBaseView.findViewById(R.id.contacts_edit_item_etNumber);
			// The listener is attached only when the field is first looked up, so each wrapper
			// registers it once.
			mNumber.setOnLongClickListener(this);
		}
		return mNumber;
	}
	
	public ImageButton getDeleteButton() {
		if (mDelete == null) {
			mDelete = (ImageButton)mBaseView.findViewById(R.id.contacts_edit_item_ibDelete);
		}
		return mDelete;
	}

	@Override
	public boolean onLongClick(View v) {
		/*
		 * Override built-in menu for cut/copy/paste
		 */
		return true;
	}

}
