/*
 * Supplies the search dropdown for the recipients editor. For each non-empty query, CustomFilter
 * first finds matching contacts and adds their numbers, then searches phone numbers directly. Both
 * passes skip any number whose data id already belongs to a chip, and both build the result lists
 * through putOneEntry, which keeps one entry per contact and destination string. publishResults
 * then puts those lists into the base adapter's fields and refreshes the entries. getView adds
 * contact photos, loaded asynchronously from the contact cache.
 */
package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the search results dropdown in the contacts chips editor.
 *
 */
public class ChipsRecipientAdapter extends BaseRecipientAdapter {
    
    /**
     * All the contacts; used to find their details.
     */
    protected IContactsUICtrlEvents mContacts = null;
    
    protected ISettingsUiCtrlActions mSettings = null;
    
    protected IPhoneUIEvents mPhone = null;
    
    protected RecipientsEditor mRecipientsEditor = null;

    public ChipsRecipientAdapter ( Context context, IContactsUICtrlEvents aContacts, ISettingsUiCtrlActions aSettings, IPhoneUIEvents aPhoneUIEvents, RecipientsEditor aRecipientsEditor ) {
        super(context, 10, 1);
        mContacts = aContacts;
        mSettings = aSettings;
        mPhone = aPhoneUIEvents;
        mRecipientsEditor = aRecipientsEditor;
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.chips_recipient_dropdown_item;
    }
    
    @Override
    public View getView ( int position, View convertView, ViewGroup parent )
    {
        View v = super.getView( position, convertView, parent );        
        RecipientEntry entry = getEntries().get( position );
        // The photo view is found by the base adapter's photo id and may be absent from the
        // layout; only contacts already in the cache get a photo.
        ImageView iv = (ImageView)v.findViewById( getPhotoId() );
        if ( null != iv ) {
            // Contact ids are narrowed to int for the cache lookup.
            ContactData cd = mContacts.getCachedContactData( (int)entry.getContactId() );
            if ( null != cd ) {
                cd.getPhotoAsync( iv );
            }
        }
        return v;
    }
    
    @Override
    public Filter getFilter()
    {
        // A new filter is made on each call, so requests share no filter state.
        return new CustomFilter();
    }
    
    @Override
    protected void clearTempEntries()
    {
        super.clearTempEntries();
    }

    @SuppressWarnings("deprecation")
    protected void putOneEntry ( BaseRecipientAdapter.TemporaryEntry entry,
                                 boolean isAggregatedEntry,
                                 LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                                 List<RecipientEntry> nonAggregatedEntries,
                                 HashMap<Long, Set<String>> existingDestinations) {
        // existingDestinations maps a contact id to the destinations already added for it in this
        // filtering pass. Example: if contact 5 yields "555 1234" twice, the first creates the set
        // and is added, and the second is found in the set and dropped.
        Set<String> contactNumbers = existingDestinations.get(entry.contactId);
        if (contactNumbers == null || !contactNumbers.contains(entry.destination)) {
            if ( null == contactNumbers )
                contactNumbers = new HashSet<String>();
            contactNumbers.add(entry.destination);
            existingDestinations.put(entry.contactId, contactNumbers);
            // Duplicates are caught by the map above; the static base method gets a fresh empty
            // set on every call.
            BaseRecipientAdapter.putOneEntry(entry, isAggregatedEntry, entryMap, nonAggregatedEntries, new HashSet<Long>());
        }
    }

    
    private final class CustomFilter extends Filter {
        
        @SuppressWarnings("deprecation")
		@Override
        protected FilterResults performFiltering( CharSequence constraint) {    
            FilterResults results = new FilterResults();
            // An empty query clears the temporary entries and returns results with no values, so
            // publishResults does nothing beyond the clear.
            if (TextUtils.isEmpty(constraint)) {
                clearTempEntries();
            } else {
            	// This limit caps both the contacts examined in the first pass and the size of the
            	// phone-number search.
            	int limit = 10;
            	
            	//contains all the current chip dataIDs, we don't want to show those old dataIDs in the auto complete list
            	HashSet <Long> existingNumbers = mRecipientsEditor.getAddedNumberDataIDs();
            	
            	//find contacts the search matches
            	int [] tSearchList = mContacts.searchContacts ( constraint.toString() );
            	
            	//temporaries
                LinkedHashMap<Long, List<RecipientEntry>> entryMap = new LinkedHashMap<Long, List<RecipientEntry>>();
                List<RecipientEntry> nonAggregatedEntries = new ArrayList<RecipientEntry>();
                HashMap<Long, Set<String>> existingDestinations = new HashMap<Long, Set<String>>();
            	
                //go through each contact and add filtered phone numbers
            	int tSearchSize = tSearchList.length;
            	int counter = 0;
            	// counter moves with i, including for contacts skipped because they are not
            	// cached, so at most 10 search hits are examined whatever their outcome. Example:
            	// 15 hits are read at indices 0 to 9 only.
            	for ( int i=0; i < tSearchSize && counter < limit; counter++, i++) {
            		int cid = tSearchList[i];
            		
            		//get the contact obj
            		ContactData tCD = mContacts.getCachedContactData( cid );
            		
            		// Contacts missing from the cache are skipped.
            		if ( null == tCD ) {
            			continue;
            		}
            		
            		//get all phone numbers
                    List <ContactDataPhoneNumberPair> tPhoneList = mContacts.getFormattedPhoneNumbersForContact( cid );
                    
                    //look at each phone number 
                    int tSize = tPhoneList.size();
                    for ( int z=0; z < tSize; z++ ) {
                    	ContactDataPhoneNumberPair tPhoneNumber = tPhoneList.get(z);
            			// The contact pass adds only numbers that have a data id and that no chip
            			// already uses; numbers without a data id are left out here.
            			Long dataId = tPhoneNumber.phoneNumber.getDataId();
                    	
                    	//if we don't already have it, then check filters
            			if ( null != dataId && !existingNumbers.contains( dataId ) ) {
            				
            				//create entry and add to map
            				PhoneNumber mPhoneNumber = tPhoneNumber.phoneNumber;
            				// No thumbnail id is passed; getView loads photos later from the
            				// contact cache.
            				String mPhotoThumbnailId = null;
            				TemporaryEntry tEntry = new TemporaryEntry(
            						tCD.getDisplayNameForAutocomplete(),
            						mPhoneNumber.getNumber(),
            						0, // destination type
            						mPhoneNumber.getSubTypeString(),
            						cid,
            						dataId,
            						mPhotoThumbnailId,
            						tCD.getDisplayNameForAutocompleteSource(),
            						false);
                			// Entries are added as aggregated, so each contact's numbers are
                			// grouped under its id in entryMap.
                			putOneEntry( tEntry , true, entryMap, nonAggregatedEntries, existingDestinations );
            			}
                    }
            	}
            	
            	//now search for phone numbers
                ArrayList<ContactDataPhoneNumberPair> phoneNumberResults = mContacts.searchPhoneNumbers (constraint.toString(), limit );
                // Direct number matches are added even without a data id, in which case 0 is used
                // as the data id.
                int tSize = phoneNumberResults.size();
                for ( int z=0; z < tSize; z++ ) {
                	ContactDataPhoneNumberPair tPhoneNumber = phoneNumberResults.get(z);
                	Long dataId = tPhoneNumber.phoneNumber.getDataId();
                	
                	//if we don't already have it, then check filters
        			if ( null == dataId || !existingNumbers.contains( dataId ) ) {
        				
        				//prefer the stored formatted number, otherwise format the raw number
        				String mPhoneNumberDisplay = null;
        				// The display text prefers the stored formatted number for the data id and
        				// falls back to formatting the raw number.
        				if ( dataId != null ) {
        				    mPhoneNumberDisplay = mContacts.getFormattedPhoneNumberForDataId( dataId );
        				}
        				
        				if ( null == mPhoneNumberDisplay ) {
        				    mPhoneNumberDisplay = mPhone.getFormattedNumber( tPhoneNumber.phoneNumber.getNumber(), false);
        				}
        				
        				//create entry and add to map
        				ContactData tCD = tPhoneNumber.contactData;
        				PhoneNumber mPhoneNumber = tPhoneNumber.phoneNumber;
        				String mPhotoThumbnailId = null;
        				TemporaryEntry tEntry = new TemporaryEntry(
        						tCD.getDisplayNameForAutocomplete(),
        						mPhoneNumberDisplay,
        						0, // destination type
        						mPhoneNumber.getSubTypeString(),
        						tCD.getId(),
        						dataId == null ? 0L : dataId.longValue(),
        						mPhotoThumbnailId,
        						tCD.getDisplayNameForAutocompleteSource(),
        						false);
            			putOneEntry( tEntry , true, entryMap, nonAggregatedEntries, existingDestinations );
        			}
                }
                // Builds the flat list shown in the dropdown from the grouped map and the
                // non-aggregated list.
                List<RecipientEntry> entries = constructEntryList(entryMap, nonAggregatedEntries);
                // The result carries an empty destinations set and no params list.
                results.values = new DefaultFilterResult(entries, entryMap, nonAggregatedEntries, new HashSet<Long>(), null /* paramsList */);
                // Count is set to 1 whenever a query ran, even with no matches, so the values are
                // always published.
                results.count = 1;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results ) {
            // Clearing first means an empty query, which has null values, leaves the dropdown
            // cleared.
            clearTempEntries();
            if (results.values != null) {
                DefaultFilterResult defaultFilterResult = (DefaultFilterResult)results.values;
                // The base adapter's fields are replaced with this pass's lists, so later
                // base-class calls see the new results.
                mEntryMap = defaultFilterResult.entryMap;
                mNonAggregatedEntries = defaultFilterResult.nonAggregatedEntries;
                mExistingDestinations = defaultFilterResult.existingDestinations;
                
                //cache current entries when nothing matched
                if (defaultFilterResult.entries.size() == 0 && defaultFilterResult.paramsList != null) {
                    // Runs only when nothing matched and a params list is present; this filter
                    // always sets the params list to null.
                    cacheCurrentEntries();
                }
                
                // Hands the entries to the base adapter, which updates what the dropdown shows.
                updateEntries( defaultFilterResult.entries );
            }
        }
    }
}
