/*
 * Backs a ListView of contacts to pick from. It copies the contact controller's list at
 * construction and replaces that working list whenever filterContactsForAddToExisting runs.
 * Filtering always starts from the controller's current collection, and
 * refreshDataForAddToExisting then swaps the result in and calls notifyDataSetChanged, so the
 * ListView asks again for count, items and views. getView chooses the name text, splits it over
 * two labels through changeGuiForFirstLastName, and takes the photo from the Facebook controller
 * for Facebook contacts or from the contact itself, falling back to a default avatar.
 */
package com.lanvino.voip.ui.contact;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ContactTabScreenListAdapter extends BaseAdapter {
	/**
	 * List the ListView reads through getCount, getItem and getView. It starts as a copy of the
	 * controller's contacts and is later replaced by each filter result.
	 */
	private List<ContactData> mContacts;
	/**
	 * Latest filter result. A fresh list is built on every filter call and then becomes mContacts.
	 */
	private ArrayList<ContactData> mFilteredList;
	private LayoutInflater mInflater;
	private MainActivity mMainActivity;
	private Drawable mDefaultPhoto;
	private IFacebookContactUICtrlEvents mFacebookUiController;
	private ISettingsUiCtrlActions mSettingsUICtrl;
	
	private IContactsUICtrlEvents mContactsUiCtrl;
	
	/**
	 * Reaches the Facebook, contacts and settings controllers through the activity's UI
	 * controller. A null result from getContacts leaves the adapter empty instead of failing.
	 */
	public ContactTabScreenListAdapter(MainActivity aMainActivity) {
		super();
		mMainActivity = aMainActivity;
		mFacebookUiController = mMainActivity.getUIController()
				.getFacebookContactUICBase().getUICtrlEvents();
		mContactsUiCtrl = mMainActivity.getUIController()
				.getContactsUICBase().getUICtrlEvents();
		mSettingsUICtrl = mMainActivity.getUIController()
				.getSettingsUICBase().getUICtrlEvents();

		mInflater = (LayoutInflater) aMainActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mDefaultPhoto = mMainActivity.getResources().getDrawable(
				R.drawable.default_avatar);
		mContacts = new ArrayList<ContactData>();
		
		Collection<? extends ContactData> contactsList = mContactsUiCtrl.getContacts();
		if (contactsList != null) {
			mContacts.addAll(contactsList);
		}
	}

	/**
	 * Does a case-insensitive substring match on the display name, lowercasing both sides with the
	 * default locale, so "ann" matches "Joanna Smith". Null or blank text, judged after trimming,
	 * selects every contact. A contact with a null display name is never matched by non-blank
	 * text.
	 */
	public void filterContactsForAddToExisting(String aText) {
		
		mFilteredList = new ArrayList<ContactData>();
		if (aText != null && !aText.trim().isEmpty()) {
			// always filter the full list, not the result of the previous filter
			Collection<? extends ContactData> allContacts = mContactsUiCtrl.getContacts();
			// If the controller returns no collection, the adapter's current list is filtered
			// instead.
			if (allContacts == null) {
				allContacts = mContacts;
			}
			for (ContactData item: allContacts) {
				if (item.getDisplayName() != null
						&& item.getDisplayName().toLowerCase(Locale.getDefault())
								.contains(aText.toLowerCase(Locale.getDefault()))) {
					mFilteredList.add(item);
				} 
			}
		} else {
			Collection<? extends ContactData> allContacts = mContactsUiCtrl.getContacts();
			if (allContacts != null) {
				mFilteredList.addAll(allContacts);
			}
		}
		
		// The new list is always installed, even when it is empty, so getCount drops to zero and
		// the ListView can show its empty view.
		refreshDataForAddToExisting(mFilteredList);
		
	}
	
	public int getCount() {
		return (mContacts != null) ? mContacts.size() : 0;
	}

	public Object getItem(int position) {
		return (mContacts != null) ? mContacts.get(position) : null;
	}

	/**
	 * The row id is just the position, so the same contact can get a different id after the filter
	 * changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ContactTabScreenItemWrapper listItem;

		// A new row gets a wrapper stored in its tag. A recycled row reuses the wrapper from its
		// tag, so its child views are not looked up again.
		if (convertView == null) {
			view = mInflater.inflate(getResourceID(ContactScreen.ERscIDs.EListLayout), null);
			listItem = new ContactTabScreenItemWrapper(view);
			view.setTag(listItem);
		} else {
			view = convertView;
			listItem = (ContactTabScreenItemWrapper)view.getTag();
		}

		ContactData conData = mContacts.get(position);
		Bitmap loPhoto;
		String nameStr = null;
		
		//if low API
		if (!Utils.isCompatible(11)) {
			//display order SURNAME, FIRSTNAME
			if (Utils.mDisplayOrder == 2) {
				// When the display order is 2, builds "Last, First" from the trimmed parts and
				// skips any part that is null or blank. First "Ann" and last "Smith" give "Smith,
				// Ann", while a first name alone gives "Ann".
				if (conData.getLastName() != null && !conData.getLastName().trim().equals("")) {
					nameStr = conData.getLastName().trim();
				}
				
				if (conData.getFirstName() != null && !conData.getFirstName().trim().equals("")) {
					if (nameStr != null) {
						nameStr += ", " + conData.getFirstName().trim();
					} else {
						nameStr = conData.getFirstName().trim();
					}
				}
			} else {
				// In any other order, the first and last names are joined by one space, as in "Ann
				// Smith".
				if (conData.getFirstName() != null && !conData.getFirstName().trim().equals("")) {
					nameStr = conData.getFirstName().trim();
				}
				
				if (conData.getLastName() != null && !conData.getLastName().trim().equals("")) {
					if (nameStr != null) {
						nameStr += " " + conData.getLastName().trim();
					} else {
						nameStr = conData.getLastName().trim();
					}
				}
			}
		
			//if both first and last name are empty, use displayname instead
			if (nameStr == null) {
				nameStr = conData.getDisplayName();
			}
		} else {
			// When Utils.isCompatible(11) is true, the display name is used as it is, with no
			// assembly from the name parts.
			nameStr = conData.getDisplayName();
		}
		// The chosen text is split again over the two labels, so "Smith, Ann" shows "Smith," in
		// the first label and "Ann" in the second.
		changeGuiForFirstLastName(listItem.getContactFirstName(), listItem.getContactLastName(), nameStr, conData.getId());

		// Contacts linked to Facebook take their avatar from the Facebook controller by uid, and
		// all others use their own photo. Either source may return null, which falls back to the
		// default avatar below.
		if (conData.isFacebookOnly() || conData.isFacebookMerged()) {

			loPhoto = mFacebookUiController.getFacebookAvatarByUid(conData.getFacebookUid()); 
		} else {
			loPhoto = conData.getPhoto();
		}
		if (null != loPhoto) {
			listItem.getContactImage().setImageBitmap(loPhoto);
		} else {
			listItem.getContactImage().setImageDrawable(mDefaultPhoto);
		}
		
		// Fonts are applied on every bind, recycled rows included.
		Utils.applyFontsToAllChildViews((ViewGroup) view, true);
		return view;
	}

	/**
	 * Tags both labels with the contact id, then splits the trimmed name on single spaces. The
	 * first token goes to the first-name label and the remaining tokens to the surname label, so
	 * "Ann Smith" gives "Ann" and "Smith". A label whose part is blank is set GONE, and a name
	 * with no space hides the surname label. If either label is missing from the row, it returns
	 * early and leaves the tags unset.
	 */
	private void changeGuiForFirstLastName(TextView aFirstNameGui, TextView aSurnameGui, String aName, int aId) {
		if (aFirstNameGui == null || aSurnameGui == null) {
			return;
		}

		aFirstNameGui.setTag(aId);
		aSurnameGui.setTag(aId);

		if (aName != null) {
			if (aName.contains(" ")) {
				String[] splitName = aName.trim().split(" ");
				String firstNameString = splitName[0].trim();
				String surNameString = "";
				for (int i = 1; i < splitName.length; i++) {
					surNameString += splitName[i].trim();
				}
				
				if (firstNameString.trim().isEmpty()) {
					aFirstNameGui.setVisibility(View.GONE);
				} else {
					aFirstNameGui.setText(firstNameString.trim());
					aFirstNameGui.setVisibility(View.VISIBLE);
				}

				if (surNameString.trim().isEmpty()) {
					aSurnameGui.setVisibility(View.GONE);
				} else {
					aSurnameGui.setText(surNameString.trim());
					aSurnameGui.setVisibility(View.VISIBLE);
				}
			} else {
				aSurnameGui.setVisibility(View.GONE);
				if (aName.trim().isEmpty()) {
					aFirstNameGui.setVisibility(View.GONE);
				} else {
					aFirstNameGui.setText(aName.trim());
					aFirstNameGui.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Maps a ContactScreen.ERscIDs value to a layout, drawable or view id. Any value without a
	 * case yields -1. Within this file only EListLayout is requested, to inflate each row.
	 */
	protected static int getResourceID(ContactScreen.ERscIDs aRsc) {
		int rsc = -1;

		switch (aRsc) {
			case EDefaultPhoto: {
				rsc = R.drawable.default_avatar;
				break;
			}
			case EListLayout: {
				rsc = R.layout.contacts_list_item_in_dialog;
				break;
			}
			case EContactImage: {
				rsc = R.id.contact_image;
				break;
			}
			case EContactFirstName: {
				rsc = R.id.cl_contact_first_name;
				break;
			}
			case EContactLastName: {
				rsc = R.id.cl_contact_last_name;
				break;
			}
			case EListView: {
				rsc = R.layout.contacts_screen;
				break;
			}
			case EListViewEmpty: {
				rsc = R.id.tv_cl_empty;
				break;
			}
			case EContactsList: {
				rsc = R.id.contact_list;
				break;
			}
			case EProgressBar_ID: {
				rsc = R.id.pb_contact_screen;
				break;
			}
			case EContactPresenceImage: {
				rsc = R.id.cl_presence_status_iv;
				break;
			}
			case EBuddyNote: {
				rsc = R.id.cl_buddy_note;
				break;
			}
			case EFacebookIcon: {
				rsc = R.drawable.facebook_status_icon;
				break;
			}
			case EFacebookImageIcon: {
				rsc = R.id.contact_image_facebook;
				break;
			}
		}
		return rsc;
	}
	
    /**
     * A null list is ignored and the current rows stay. Otherwise the adapter keeps the given list
     * itself as its data and tells the ListView to redraw.
     */
    public void refreshDataForAddToExisting(ArrayList<ContactData> aContactList) {
        if (null != aContactList) {
                mContacts = aContactList;
                
                notifyDataSetChanged();
        }
    }
}
