/*
 * Caches the views of the buddy vCard layout: each getter runs findViewById on the base view the
 * first time it is called and keeps the result, so callers can ask repeatedly without repeated
 * tree searches. A view the layout lacks comes back as null and is searched for again on every
 * call. The casts assume the layout's view types; a mismatch fails with ClassCastException on
 * first access.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * Finds the views of the buddy vCard screen lazily and keeps them.
 */
class BuddyVCardWrapper
{
	/**
	 * Root of the vCard layout; every lookup searches below it.
	 */
	private View mBaseView;
	/**
	 * Each of these fields stays null until its getter first runs.
	 */
	private EditText mDisplayName;
	private ImageButton mSendIMButton;
	private Button mSendEmailButton;
	private TextView mSendEmailTitle;
	private TextView mCompany;
	private ImageView mContactImage;
	private TextView mContactNameTitle;
	private TextView mContactNameInfo;
	private TextView mUsername;
	private TextView mUsernameTitle;
	private ImageView mPresenceImage;
	private TextView mPresenceNote;
	private View mPhoneContainerNew;
	private View mPhonesDivider;
	private ImageView mPredefinedProviderIcon;

	public BuddyVCardWrapper(View aBaseView)
	{
		mBaseView = aBaseView;
	}

	public EditText getDisplayName()
	{
		// The null check makes each getter lazy; once found, the same view instance is returned
		// for the life of this wrapper.
		if (mDisplayName == null)
			mDisplayName = (EditText) mBaseView.findViewById(R.id.buddy_vcard_tvDisplayName);
		return mDisplayName;
	}

	public ImageButton getSendIMButton()
	{
		if (mSendIMButton == null)
			mSendIMButton = (ImageButton) mBaseView.findViewById(R.id.buddy_vcard_ibSendIM);
		return mSendIMButton;
	}

	public Button getSendEmailButton()
	{
		// Cast to Button while the IM control above is an ImageButton; the layout must match each.
		if (mSendEmailButton == null)
			mSendEmailButton = (Button) mBaseView.findViewById(R.id.buddy_vcard_ibSendEmail);
		return mSendEmailButton;
	}

	public TextView getSendEmailTitle()
	{
		if (mSendEmailTitle == null)
			mSendEmailTitle = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvSendEmail);
		return mSendEmailTitle;
	}

	public TextView getCompany()
	{
		if (mCompany == null)
			mCompany = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvCompany);
		return mCompany;
	}

	public ImageView getContactImage()
	{
		if (mContactImage == null)
			mContactImage = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivContactImage);
		return mContactImage;
	}

	public TextView getContactNameTitle()
	{
		if (mContactNameTitle == null)
			mContactNameTitle = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvContactNameTitle);
		return mContactNameTitle;
	}

	public TextView getContactNameInfo()
	{
		if (mContactNameInfo == null)
			mContactNameInfo = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvContactNameInfo);
		return mContactNameInfo;
	}

	public TextView getUsername()
	{
		if (mUsername == null)
			mUsername = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvUsername);
		return mUsername;
	}

	public TextView getUsernameTitle()
	{
		if (mUsernameTitle == null)
			mUsernameTitle = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvUsernameTitle);
		return mUsernameTitle;
	}

	public ImageView getPresenceImage()
	{
		if (mPresenceImage == null)
			mPresenceImage = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivPresence);
		return mPresenceImage;
	}

	public TextView getPresenceNote()
	{
		if (mPresenceNote == null)
			mPresenceNote = (TextView) mBaseView.findViewById(R.id.buddy_vcard_ivPresenceText);
		return mPresenceNote;
	}

	public View getPhoneContainerNew()
	{
		// Typed as a plain View, so the layout may hold the phone rows in any view class.
		if (mPhoneContainerNew == null)
			mPhoneContainerNew = mBaseView.findViewById(R.id.buddy_vcard_llPhoneContainerNew);
		return mPhoneContainerNew;
	}

	public View getPhonesDivider()
	{
		if (mPhonesDivider == null)
			mPhonesDivider = mBaseView.findViewById(R.id.buddy_vcard_vPhonesDivider);
		return mPhonesDivider;
	}

	public ImageView getPredefinedProviderIcon()
	{
		// Lazy like the others, and null if the layout has no such icon.
		if (mPredefinedProviderIcon == null)
			mPredefinedProviderIcon = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivPredefinedProviderIcon);
		return mPredefinedProviderIcon;
	}
}
