/*
 * Caches the image view and the two name views of one contact list row, looking each up under the
 * row's root on first request and reusing it afterwards. The list adapter stores one of these in
 * each row's tag, so recycled rows skip repeated findViewById calls.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

class ContactTabScreenItemWrapper {
	private View mBaseView;
	private ImageView mContactImage;
	private TextView mContactFirstName;
	private TextView mContactLastName;
	
	public ContactTabScreenItemWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public ImageView getContactImage() {
		if (mContactImage == null) {
			mContactImage = (ImageView) mBaseView.findViewById(R.id.contact_image);
		}
		return mContactImage;
	}

	public TextView getContactFirstName() {
		if (mContactFirstName == null) {
			mContactFirstName = (TextView) mBaseView.findViewById(R.id.cl_contact_first_name);
		}
		return mContactFirstName;
	}
	
	public TextView getContactLastName() {
		if (mContactLastName == null) {
			mContactLastName = (TextView) mBaseView.findViewById(R.id.cl_contact_last_name);
		}
		return mContactLastName;
	}
}
