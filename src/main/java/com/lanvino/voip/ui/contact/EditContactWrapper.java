/*
 * Gives lazy, cached access to the views of the contact edit layout: the image and its transparent
 * circle overlay, the name, company, email and SIP address fields, the SIP address container, and
 * the add-number, extension, save and cancel buttons. Each getter searches the base view by id
 * only while its field is still null, and after that it returns the cached reference, so repeated
 * calls cost one lookup.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.android.R;

class EditContactWrapper {

	/**
	 * Root of the edit layout, and every lookup searches beneath it. If an id is absent,
	 * findViewById returns null, the field stays null and the lookup repeats on each call.
	 */
	private View mBaseView;
	
	private ImageView mContactImage;
	private ImageView mTransparentCircle;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mCompany;
	private EditText mEmail;
	private EditText mSipAddress; 
	private RelativeLayout mSipAddressContainer;	
	private ImageButton mAddPhoneButton;
	private Button mExtensionButton;
	private Button mSaveContactButton;
	private Button mCancelButton;

	/**
	 * Only stores the root view; no lookup happens until a getter is first called.
	 */
	public EditContactWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
		
	public ImageView getContactImage() {
		if (mContactImage == null) {
			mContactImage = (ImageView)mBaseView.findViewById(R.id.contacts_edit_ivContactImage);
		}
		return mContactImage;
	}

	public ImageView getTransparentCircle() {
		if (mTransparentCircle == null) {
			mTransparentCircle = (ImageView)mBaseView.findViewById(R.id.contacts_edit_ivTransparentCircle);
		}
		return mTransparentCircle;
	}
	
	public EditText getFirstName() {
		if (mFirstName == null) {
			mFirstName = (EditText)mBaseView.findViewById(R.id.contacts_edit_etFirstName);
		}
		return mFirstName;
	}

	public EditText getLastName() {
		if (mLastName == null) {
			mLastName = (EditText)mBaseView.findViewById(R.id.contacts_edit_etLastName);
		}
		return mLastName;
	}

	public EditText getCompany() {
		if (mCompany == null) {
			mCompany = (EditText)mBaseView.findViewById(R.id.contacts_edit_etCompany);
		}
		return mCompany;
	}
	
	public EditText getEmail() {
		if (mEmail == null) {
			mEmail = (EditText)mBaseView.findViewById(R.id.contacts_edit_etEmail);
		}
		return mEmail;
	}
	
	public EditText getSipAddress() {
		if (mSipAddress == null) {
			mSipAddress = (EditText)mBaseView.findViewById(R.id.contacts_edit_etSipAddress);
		}
		return mSipAddress;
	}

	public RelativeLayout getSipAddressContainer(){
		if (mSipAddressContainer == null) {
			mSipAddressContainer = (RelativeLayout)mBaseView.findViewById(R.id.contacts_rlSipAddressContainer);
		}
		return mSipAddressContainer;
	}
	
	public ImageButton getAddPhoneButton() {
		if (mAddPhoneButton == null) {
			mAddPhoneButton = (ImageButton)mBaseView.findViewById(R.id.contacts_edit_ibAddNumber);
		}
		return mAddPhoneButton;
	}

	public Button getExtensionButton() {
		if (mExtensionButton == null) {
			mExtensionButton = (Button)mBaseView.findViewById(R.id.contacts_edit_ibSelectExtension);
		}
		return mExtensionButton;
	}

	public Button getSaveContactButton() {
		if (mSaveContactButton == null) {
			mSaveContactButton = (Button)mBaseView.findViewById(R.id.contacts_edit_ibSaveContact);
		}
		return mSaveContactButton;
	}

	public Button getCancelButton() {
		if (mCancelButton == null) {
			mCancelButton = (Button)mBaseView.findViewById(R.id.contacts_edit_ibCancel);
		}
		return mCancelButton;
	}

}
