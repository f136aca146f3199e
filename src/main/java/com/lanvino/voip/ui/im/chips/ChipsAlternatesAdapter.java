/*
 * Backs the alternates dropdown for one contact's chip by listing that contact's phone numbers so
 * another can be picked. The constructor loads the numbers and drops those already used by other
 * chips. getView draws the rows, showing name and photo only on the first row, and highlights the
 * row whose data id matches the chip's own while reporting its position to the editor.
 * getRecipientEntry turns a row into a RecipientEntry. Each row view carries a ViewWrapper tag
 * that caches its child lookups across recycling.
 */
package com.lanvino.voip.ui.im.chips;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ex.chips.IAlternatesAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ChipsAlternatesAdapter extends BaseAdapter implements IAlternatesAdapter {
	
	private Context mContext;
	private IContactsUICtrlEvents mContacts;
	private IPhoneUIEvents mPhone;
	private ArrayList<ContactDataPhoneNumberPair> mEntries = new ArrayList<ContactDataPhoneNumberPair>();
	/**
	 * Data id of the number the chip holds now; its row stays in the list and is highlighted.
	 */
	private long mDataId;
	/**
	 * Supplies the data ids of added chips and is told which row is checked; getView allows null,
	 * but the constructor calls it without a check.
	 */
	private RecipientsEditor mListener;
	
	public ChipsAlternatesAdapter ( Context context, IContactsUICtrlEvents aContacts, IPhoneUIEvents aPhone, int contactId, long dataId, RecipientsEditor aListener ) {
		mContext = context;
		mContacts = aContacts;
		mPhone = aPhone;
		mDataId = dataId;
		mListener = aListener;

		mEntries = mContacts.getPhoneNumbersForContact(contactId);
		HashSet <Long> mExistingDataIDs = aListener.getAddedNumberDataIDs();
		Iterator <ContactDataPhoneNumberPair> it = mEntries.iterator ();
		while ( it.hasNext() ) {
			Long tDataId = it.next().phoneNumber.getDataId();
			if (tDataId != null) {
    			// Removes a number that another chip already uses but keeps the chip's own.
    			// Example: numbers with data ids 7, 8 and 9, chips holding 7 and 9, and mDataId 7:
    			// only 9 is removed, leaving 7 and 8. Numbers with a null data id are never
    			// removed.
    			if ( mExistingDataIDs.contains ( tDataId ) && tDataId != mDataId  ) {
    				it.remove();
    			}
			}
		}		
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public ContactDataPhoneNumberPair getItem(int position) {
		// A position past the end gives null rather than an exception.
		return mEntries.size() > position? mEntries.get( position ) : null;
	}

	@Override
	public long getItemId(int position) {
		// A position past the end gives 0.
		return mEntries.size() > position?  mEntries.get( position ).phoneNumber.getDataId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//set up view
		View view = null;
		ViewWrapper tView = null;
		// A new row is inflated and tagged only when there is nothing to recycle; a recycled row
		// gets its wrapper back from the tag.
		if ( null == convertView ) {
			view = LayoutInflater.from( mContext ).inflate( R.layout.chips_recipient_dropdown_item, null );
			tView = new ViewWrapper( view );
			view.setTag( tView );
		 } else {
		     view = convertView;
		     tView = (ViewWrapper) view.getTag();			
		}
		
		//get entry and populate the fields
		ContactDataPhoneNumberPair entry = mEntries.get( position );
		
		//set name and get thumbnail
		if ( 0 == position ) {
			// Only the first row shows the contact name and photo, so the list reads as one
			// contact with several numbers. Both branches set visibility because a recycled row
			// keeps its earlier state.
			tView.getDisplay().setText( entry.contactData.getDisplayNameForAutocomplete() );
			tView.getDisplay().setVisibility ( View.VISIBLE );
			tView.getImageView().setVisibility( View.VISIBLE );
			entry.contactData.getPhotoAsync( tView.getImageView() );
		} else {
			tView.getDisplay().setVisibility ( View.GONE );
			tView.getImageView().setVisibility( View.GONE );	
		}
		
		//set destination
		tView.getDestination().setText( mPhone.getFormattedNumber( entry.phoneNumber.getNumber(), false ) );
		// The type label view may be missing from the layout, so it is checked for null.
		if ( null != tView.getDestinationType () ) {
		    tView.getDestinationType().setText( entry.phoneNumber.getSubTypeString() );
		}
		
		//set highlight
		if ( entry.phoneNumber.getDataId() != null && mDataId == entry.phoneNumber.getDataId() && mListener != null ) {
			// The row holding the chip's own number is reported to the editor and highlighted.
			// Every other row is reset explicitly, because a recycled view may still carry the
			// highlight.
			mListener.onCheckedItemChanged( position );
			// API 11 and later use the activated state; older versions fall back to the selected
			// state plus a background colour.
			if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
				setActivated( (LinearLayout)tView.getImageView().getParent(), true );
			} else {
				setSelected( (LinearLayout)tView.getImageView().getParent(), true );
			}
		} else if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
			setActivated( (LinearLayout)tView.getImageView().getParent(), false );
		} else {
			setSelected( (LinearLayout)tView.getImageView().getParent(), false );
		} 
		return view;
	}
	
	/**
	 * Reached only when SDK_INT is above GINGERBREAD_MR1, which is API 11 or later, where
	 * setActivated exists.
	 */
	@TargetApi(11)
	private void setActivated( LinearLayout layout, boolean activated ) {
		layout.setActivated( activated );
	}

	private void setSelected( LinearLayout layout, boolean activated ) {
		layout.setSelected( activated );
		// Selected rows get an opaque blue background, since before API 11 there is no activated
		// state to style.
		int HoloBlue = Color.parseColor("#ff33b5e5");
		if ( activated ) {
		   layout.setBackgroundColor( HoloBlue );
		} else {
			layout.setBackgroundColor( android.R.color.transparent );
		}
	}	

	/**
	 * Looks up each child of a row by its android.R id on first use and caches it, so recycled
	 * rows skip repeated findViewById calls.
	 */
	private class ViewWrapper {
		View view;
		TextView display;
		TextView destination;
		TextView destinationType;
		ImageView imageView;
		
		public ViewWrapper ( View v ) {
			view = v;
		}
		public TextView getDisplay () {
			if ( display == null ) {
				display = (TextView)view.findViewById( android.R.id.title );
			}
			return display;
		}
		public TextView getDestination () {
			if ( destination == null ) {
				destination = (TextView)view.findViewById( android.R.id.text1 );
			}
			return destination;
		}
		public TextView getDestinationType () {
			if ( destinationType == null ) {
				destinationType = (TextView)view.findViewById( android.R.id.text2 );
			}
			return destinationType;
		}
		public ImageView getImageView () {
			if ( imageView == null ) {
				imageView = (ImageView)view.findViewById( android.R.id.icon );
			}
			return imageView;
		}
	}	

	@Override
	public RecipientEntry getRecipientEntry(int position) {
        // Out-of-range positions, negative ones included, give null.
        if (position >= mEntries.size() || position < 0) {
            return null;
        }
        RecipientEntry entry = null;

        ContactDataPhoneNumberPair tItem = mEntries.get(position);
        String display = tItem.contactData.getDisplayNameForAutocomplete();
        int displayNameSource = tItem.contactData.getDisplayNameForAutocompleteSource();
        String destination = mPhone.getFormattedNumber( tItem.phoneNumber.getNumber(), false);
        int destinationType = 0;
        String destinationLabel = tItem.phoneNumber.getSubTypeString();
        long contactId = tItem.contactData.getId();
        long dataId;
		// A missing data id is passed on as 0.
		if ( tItem.phoneNumber.getDataId() == null) {
			dataId = 0;
		} else {
			dataId = tItem.phoneNumber.getDataId();
		}
        
        String thumbnailUriAsString = tItem.contactData.getPhotoURI().toString();
        boolean isValid = true;

        // Position 0 becomes the top-level entry and all other positions become second-level
        // entries. Every entry gets destination type 0 and is marked valid.
        if (0 == position) {
            entry = RecipientEntry.constructTopLevelEntry(display, displayNameSource,
                    destination, destinationType, destinationLabel, contactId,
                    dataId, thumbnailUriAsString, isValid,
                    false);
        } else {
            entry = RecipientEntry.constructSecondLevelEntry(display, displayNameSource,
                    destination, destinationType, destinationLabel, contactId,
                    dataId,thumbnailUriAsString, isValid,
                    false);
        }
        return entry;
	}

}
