/*
 * Builds a map from each normalized phone or SIP number to the set of device contact IDs that
 * carry it, adds the softphone numbers kept in the local contacts database, and compares the
 * result with the controller's cached map to record which numbers changed. The background work
 * runs under the controller lock, the same lock the sync task's background work takes. The delta
 * lands in the controller, and the UI-thread callback either reports failure through
 * onOperationCanceled or, when a delta is stored, asks the controller to sync.
 */
package com.lanvino.common.controller.contact.discovery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ContactDiscoveryLoadingThread extends AsyncTask<Void, Void, Boolean> {
	private final String LOG_TAG = "ContactDiscoveryLoadingThread";
	
	private ContactDiscoveryController mController;
	private Context mContext;
	private int mTaskId;
	
	public ContactDiscoveryLoadingThread(ContactDiscoveryController controller, Context context) {
		this.mController = controller;
		this.mContext = context;
		
		// mTaskId only tags log lines so one run's start, finish and cancel messages can be
		// matched; the random product is not guaranteed unique.
		mTaskId = (int) (System.currentTimeMillis() / 1000 * Math.random() * Math.random());
	}

	protected Boolean doInBackground(Void... params) {
		Log.d(LOG_TAG, "Starting loader thread... TaskID = @" + mTaskId);
		
		synchronized (mController.getLock()) {
			// An early return after cancellation is not delivered to onPostExecute; AsyncTask
			// calls onCancelled instead.
			if (isCancelled()) return false;

			// When there is no cache yet it is set to an empty map, not null, so findDelta takes the
			// compare path and only real changes against an empty map end up in the delta.
			if (mController.getContactsCache() == null) {
				mController.setContactsCache(new HashMap<String, HashSet<Integer>>());
				mController.setDelta(null);
			}
			
			System.gc();
			
			// Keys are normalized numbers and values hold every contact or softphone user ID with
			// that number, so one number shared by two contacts gives a two-element set.
			Map<String, HashSet<Integer>> tempMap = new HashMap<String, HashSet<Integer>>();
			
			long startTime = System.currentTimeMillis();
			
		    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		    String[] projection = new String[] {
		    		ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
		            ContactsContract.CommonDataKinds.Phone.NUMBER,
		    };
		    
		    // The two placeholders are filled in order from selectionArgs, matching ordinary phone
		    // rows and SIP address rows.
		    String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "!=0 AND " +
		    		"("+ContactsContract.CommonDataKinds.Phone.MIMETYPE+"=? OR "+ContactsContract.CommonDataKinds.Phone.MIMETYPE+"=?)";
		    
		    // Older API levels: no has_phone_number filter
		    if (Utils.getApiLevel() <= 10) {
		    	selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE+"=? OR "+ContactsContract.CommonDataKinds.Phone.MIMETYPE+"=?";
		    }
		    
		    String[] selectionArgs = new String[] {
	    		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
	    		"vnd.android.cursor.item/sip_address"
		    };
		    
		    if (isCancelled()) return false;
		    
		    Cursor cur = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);

		    if (cur == null) {
		    	// A null cursor leaves the cache null, so the next load treats every number as an
		    	// ADD.
		    	mController.setContactsCache(null);
		    	return false;
		    }
		    
			int idColIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int numberColIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		    
		    if (cur.moveToFirst()) {
		    	do {
		    		if (isCancelled()) return false;
		    		
		    		int contactId = cur.getInt(idColIndex);
		    		String number = cur.getString(numberColIndex);
		    		// A continue inside this do-while still runs cur.moveToNext() in the loop
		    		// condition, so a skipped row does not stall the cursor.
		    		if (TextUtils.isEmpty(number)) {
		    			continue;
		    		}
		    		
		    		// Normalizing before the lookup merges different spellings that reduce to the
		    		// same string into one entry.
		    		number = prepareNumber(number);
		    		if (TextUtils.isEmpty(number)) {
		    			continue;
		    		}
		    		
		    		HashSet<Integer> contactIds = tempMap.get(number);
		    		if (contactIds == null) {
		    			contactIds = new HashSet<Integer>();
		    			tempMap.put(number, contactIds);
		    		}
		    		
		    		contactIds.add(contactId);
		    	} while (cur.moveToNext());
		    }
		    else {
		    	// An empty result is handled like a failed query: the cache is cleared and the
		    	// task reports failure.
		    	mController.setContactsCache(null);
		    	return false;
		    }
		    
			ContactsDB contactDB = new ContactsDB(mContext);
			// The softphone user IDs arrive as one comma-separated string, and each piece must
			// parse as an int.
			String contactIdsWithSoftphones = contactDB.getUserIdsWithSoftphones();
			if (TextUtils.isEmpty(contactIdsWithSoftphones) == false) {
				String[] idsArray = contactIdsWithSoftphones.split(",");
				for (int i = 0; i < idsArray.length; ++i) {
					if (isCancelled()) return false;
					
					int id = Integer.parseInt(idsArray[i]);
					ArrayList<ContactDataPhoneNumberPair> contactPairs = contactDB.getAllSoftphonesForUser(id);
					
					ArrayList<String> phones = new ArrayList<String>();
					for (ContactDataPhoneNumberPair pair : contactPairs) {
						phones.add(pair.phoneNumber.getNumber());
					}
					
					for(String phone : phones) {
						if (isCancelled()) return false;
						
						phone = prepareNumber(phone);
						if (TextUtils.isEmpty(phone)) {
							continue;
						}
						
						HashSet<Integer> softphonesIdList = tempMap.get(phone);
			    		if (softphonesIdList == null) {
			    			softphonesIdList = new HashSet<Integer>();
			    			tempMap.put(phone, softphonesIdList);
			    		}
			    		
			    		// Softphone IDs share the sets used for device contact IDs, so a number
			    		// held by both ends up with both IDs in one set.
			    		softphonesIdList.add(id);
					}					
				}
			}

			contactDB.close();
			
		    cur.close();
		    
		    long endTime = System.currentTimeMillis();
		    
		    Log.d(LOG_TAG, "Contacts load time (ms): " + (endTime - startTime) + ". Number of phones: " + tempMap.keySet().size());
		    
		    if (isCancelled()) return null;
		    
		    // The task result is false only when findDelta gets a null map or sees cancellation
		    // during the comparison.
		    return findDelta(tempMap);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		Log.d(LOG_TAG, "Canceled loader thread... TaskID = @" + mTaskId);
		mController.onOperationCanceled(this);
	}

	/**
	 * Runs on the UI thread and reads whatever delta the controller holds, including entries
	 * merged in by earlier runs.
	 */
	protected void onPostExecute(Boolean result) {
		Log.d(LOG_TAG, "Finished loader thread... TaskID = @" + mTaskId);
		
		if (isCancelled() || result == false) {
			Log.d(LOG_TAG, "Contact loading failure.");
			mController.onOperationCanceled(this);
		} else {
			// find out if delta found and behave accordingly. no delta found is success!
			if (mController.getDelta() != null) {
				Log.d(LOG_TAG, "Delta found, size: " + mController.getDelta().size());
				mController.onSyncNeeded();
				mController.fireOnSyncNeeded();
			}
			else {
				Log.d(LOG_TAG, "No delta after update");
			}
		}
	}
	
	/**
	 * Sanitizes the number, but when the controller has an account the result comes from
	 * applyDialPlan on the original input instead.
	 */
	private String prepareNumber(String number) {
		String phone = Validator.getSanitizedPhoneNumber(number);
		
		// Apply dial plan
		if (mController.getAccount() != null) {
			phone = mController.applyDialPlan(number);
		}

		return phone;
	}
	
	/**
	 * Finds numbers that were added or removed since the last update.
	 * @param updatedData
	 * An up to date map of contact numbers vs local device id
	 */
	private boolean findDelta(final Map<String, HashSet<Integer>> updatedData) {
		Set<ContactPair> delta = new HashSet<ContactPair>();
		
		if (updatedData == null) {
			return false;
		}

		// With no cached map, every current number is recorded as EDIT and merged into any pending
		// delta.
		if (mController.getContactsCache() == null) {
			for (String number : updatedData.keySet()) {
				delta.add(new ContactPair(number, ContactDiscoveryController.EDeltaType.EDIT));
			}

			if (mController.getDelta() == null) {
				mController.setDelta(delta);
			}
			else {
				mController.getDelta().addAll(delta);
			}

			if (mController.getDelta().size() > 0) {
				// The new map becomes the cache only when the delta holds something; with no
				// numbers at all the delta is an empty set and the cache stays null.
				mController.setContactsCache(updatedData);
			}
			return true;
		}
		
		if (isCancelled()) return false;
		
		Set<Map.Entry<String, HashSet<Integer>>> oldEntries = mController.getContactsCache().entrySet();
		Set<Map.Entry<String, HashSet<Integer>>> newEntries = updatedData.entrySet();
		
		if (isCancelled()) return false;
		
		// Map.Entry equality compares both the number and its ID set, so a number whose contacts
		// changed lands in both sets. For example, old {555: {1}} and new {555: {1, 2}} give added
		// {555={1,2}} and deleted {555={1}}.
		Set<Map.Entry<String, HashSet<Integer>>> addedContacts = new HashSet<Map.Entry<String, HashSet<Integer>>>(newEntries);
		Set<Map.Entry<String, HashSet<Integer>>> deletedContacts = new HashSet<Map.Entry<String, HashSet<Integer>>>(oldEntries);
		
		if (isCancelled()) return false;
		
		addedContacts.removeAll(oldEntries);
		deletedContacts.removeAll(newEntries);

		if (isCancelled()) return false;
		
		if (addedContacts.size() > 0 || deletedContacts.size() > 0) {
			for (Map.Entry<String, HashSet<Integer>> entry : addedContacts) {
				delta.add(new ContactPair(entry.getKey(), ContactDiscoveryController.EDeltaType.ADD));
			}

			if (isCancelled()) return false;
			
			for (Map.Entry<String, HashSet<Integer>> entry : deletedContacts) {
				// ContactPair equality uses the number only and ADDs are inserted first, so the
				// set rejects a DELETE for a number that also has an ADD; in the example above
				// only ADD 555 remains.
				delta.add(new ContactPair(entry.getKey(), ContactDiscoveryController.EDeltaType.DELETE));
			}

			if (mController.getDelta() == null) {
				mController.setDelta(delta);
			}
			else {				
				if (isCancelled()) return false;
				
				// addAll keeps a pair already pending for a number, so an earlier DELETE of that
				// number is not replaced by a new ADD.
				mController.getDelta().addAll(delta);
			}

			Log.d(LOG_TAG, "New delta size: " + delta.size());
			
			if (mController.getDelta().size() > 0) {
				mController.setContactsCache(updatedData);
			}
		} else if (mController.getDelta() != null && mController.getDelta().size() == 0) {
			// When nothing changed and the pending delta is empty, it is reset to null so
			// onPostExecute reports nothing to sync.
			mController.setDelta(null);
		}
		
		return true;
	}
}
