/*
 * Gives cached access to the widgets of a contact details view. The first time a getter is called,
 * it runs findViewById on the base view passed to the constructor, stores the result in its field
 * and returns that field on every later call. The getters do not depend on each other, so callers
 * may use them in any order, and none of them changes a view. A lookup that finds nothing leaves
 * its field null, so that getter returns null and searches again on its next call.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

class ContactScreenWrapper {
	/**
	 * Root that every lookup searches below. All other fields start null and act as a per-widget
	 * cache that is filled on first use.
	 */
	private View mBaseView;
	private ImageView mContactImage;
	private TextView mContactNameInfo;
	private TextView mContactNameTitle;
	private TextView mCompany;
	
	private ImageView mPresenceImage;
	private TextView mPresenceNote;
	
	private TextView mSendEMail;
	private Button mSendEmailButton;
	private TextView mSendIM;
	private Button mSendIMButton;
	private ImageButton mEditContactButton;
	private Button mAddAsFriendButton;
	private Button mAddToNativeButton;
	
	private LinearLayout mPhoneContainer;
	private LinearLayout mFacebookLayout;
	private LinearLayout mFacebookStatusLayout;
	private TextView mFacebookLink;
	private TextView mFacebookStatusMessage;
	private TextView mFacebookStatusTimestamp;
	private ImageView mFacebookIcon;
	private View mPhoneDivider;
	private View mFacebookDivider; 
	private ViewGroup mFacebookBigPhotoContainer;
	private ImageView mFacebookBigPhoto;
	
	/**
	 * Only stores the root, with no lookups here, so creating the wrapper costs nothing until a
	 * getter is called.
	 */
	public ContactScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}
	
	public ImageView getContactImage() {
		if (mContactImage == null) {
			// The cast throws ClassCastException if the layout holds a different widget type under
			// this id. A missing id gives null instead and is retried on the next call.
			mContactImage = (ImageView) mBaseView.findViewById(R.id.contacts_view_ivContactImage);
		}
		return mContactImage;
	}
	
	public TextView getContactNameInfo() {
		if (mContactNameInfo == null) {
			mContactNameInfo = (TextView) mBaseView.findViewById(R.id.contacts_view_tvContactNameInfo);
		}
		return mContactNameInfo;
	}
	
	public TextView getContactNameTitle() {
		if (mContactNameTitle == null) {
			mContactNameTitle = (TextView) mBaseView.findViewById(R.id.contacts_view_tvContactNameTitle);
		}
		return mContactNameTitle;
	}
	
	public TextView getCompany() {
		if (mCompany == null) {
			mCompany = (TextView) mBaseView.findViewById(R.id.contacts_view_tvContactCompany);
		}
		return mCompany;
	}
	
	public ImageView getPresenceImage() {
		if (mPresenceImage == null) {
			mPresenceImage = (ImageView) mBaseView.findViewById(R.id.contacts_view_ivPresenceImage);
		}
		return mPresenceImage;
	}
	
	public TextView getPresenceNote() {
		if (mPresenceNote == null) {
			mPresenceNote = (TextView) mBaseView.findViewById(R.id.contacts_view_tvPresenceNote);
		}
		return mPresenceNote;
	}
	
	public TextView getSendEMail() {
		if (mSendEMail == null) {
			mSendEMail = (TextView) mBaseView.findViewById(R.id.contacts_view_tvSendMail);
		}
		return mSendEMail;
	}
	
	public TextView getSendIM() {
		if (mSendIM == null) {
			mSendIM = (TextView) mBaseView.findViewById(R.id.contacts_view_tvSendIM);
		}
		return mSendIM;
	}
	
	/**
	 * Once found, the same Button instance is returned on every call, so listeners or visibility
	 * set on it by one caller are seen by the others.
	 */
	public Button getSendIMButton(){
		if (mSendIMButton == null) {
			mSendIMButton = (Button) mBaseView.findViewById(R.id.contacts_view_ibSendIM);
		}
		return mSendIMButton;
	}
	
	public Button getSendEmailButton(){
		if (mSendEmailButton == null) {
			mSendEmailButton = (Button) mBaseView.findViewById(R.id.contacts_view_ibSendMail);
		}
		return mSendEmailButton;
	}
	
	/**
	 * Typed as ImageButton, unlike the send buttons. ImageButton extends ImageView rather than
	 * Button, so the widget under this id must really be an ImageButton for the cast to succeed.
	 */
	public ImageButton getEditContactButton(){
		if (mEditContactButton == null){
			mEditContactButton = (ImageButton) mBaseView.findViewById(R.id.contacts_view_ibEditContacts);
		}
		return mEditContactButton;
	}
	
	/**
	 * Returned as a plain View with no cast, so this lookup cannot fail on type. Callers get only
	 * View methods such as setVisibility.
	 */
	public View getPhoneDivider(){
		if (mPhoneDivider == null){
			mPhoneDivider = mBaseView.findViewById(R.id.contacts_view_phoneDivider);
		}
		return mPhoneDivider;
	}
	
	/**
	 * Cast to LinearLayout, so the widget under this id must be a LinearLayout. Callers can add or
	 * remove child views on the returned container.
	 */
	public LinearLayout getPhoneContainer(){
		if (mPhoneContainer == null){
			mPhoneContainer = (LinearLayout) mBaseView.findViewById(R.id.contacts_view_llPhoneContainer_parent);
		}
		return mPhoneContainer;
	}

	public LinearLayout getFacebookLayout() {
		if (mFacebookLayout == null) {
			mFacebookLayout = (LinearLayout) mBaseView.findViewById(R.id.contacts_view_facebook_elements);
		}
		return mFacebookLayout;
	}
	
	public TextView getFacebookLink() {
		if (mFacebookLink == null) {
			mFacebookLink = (TextView) mBaseView.findViewById(R.id.contacts_view_tvFacebookLink);
		}
		return mFacebookLink;
	}
	
	public TextView getFacebookStatusMessage() {
		if (mFacebookStatusMessage == null) {
			// These two ids use a different naming prefix from the rest, but they are still
			// searched below the same base view. The inflated layout must contain them, or the
			// getter returns null.
			mFacebookStatusMessage = (TextView) mBaseView.findViewById(R.id.ViewSipScreen_FacebookStatusMessage);
		}
		return mFacebookStatusMessage;
	}

	public TextView getFacebookStatusTimestamp() {
		if (mFacebookStatusTimestamp == null) {
			mFacebookStatusTimestamp = (TextView) mBaseView.findViewById(R.id.ViewSipScreen_FacebookStatusTimestamp);
		}
		return mFacebookStatusTimestamp;
	}

	public ImageView getFacebookIcon() {
		if (mFacebookIcon == null) {
			mFacebookIcon = (ImageView) mBaseView.findViewById(R.id.contacts_view_ivFacebookIcon);
		}
		return mFacebookIcon;
	}

	public LinearLayout getFacebookStatusLayout() {
		if (mFacebookStatusLayout == null) {
			mFacebookStatusLayout = (LinearLayout) mBaseView.findViewById(R.id.ViewSipScreen_FacebookStatusLayout);
		}
		return mFacebookStatusLayout;
	}
	

	public Button getAddAsFriendButton() {
		if (mAddAsFriendButton == null) {
			mAddAsFriendButton = (Button) mBaseView.findViewById(R.id.contacts_view_ibAddAsFriend);
		}
		return mAddAsFriendButton;
	}
	
	public Button getAddToNativeButton(){
		if (mAddToNativeButton == null){
			mAddToNativeButton = (Button) mBaseView.findViewById(R.id.contacts_view_ibAddToNative);
		}
		return mAddToNativeButton;
	}

	/**
	 * Like getPhoneDivider, this returns an uncast View, so any widget type under this id is
	 * accepted.
	 */
	public View getFacebookDivider() {
		if (mFacebookDivider == null) {
			mFacebookDivider = mBaseView.findViewById(R.id.contacts_view_facebookDivider);
		}
		return mFacebookDivider;
	}
	
	public ViewGroup getFacebookBigPhotoContainer(){
		if (mFacebookBigPhotoContainer == null){
			// Cast to ViewGroup rather than a concrete layout class, so any layout placed under
			// this id passes the cast.
			mFacebookBigPhotoContainer = (ViewGroup) mBaseView.findViewById(R.id.contacts_view_bigFacebookImageContainer);
		}
		return mFacebookBigPhotoContainer;
	}
	
	public ImageView getFacebookBigPhoto() {
		if (mFacebookBigPhoto == null) {
			mFacebookBigPhoto = (ImageView) mBaseView.findViewById(R.id.contacts_view_ivBigFacebookImage);
		}
		return mFacebookBigPhoto;
	}
}
