/*
 * Maintains a local call log in a database reached through CallLogDBHelper, and exposes it to the
 * UI through one filtered cursor. createNewLog assigns an id and links any call recording. It then
 * has addOneLogToDB resolve a name, contact id and number type from local contacts, genband
 * contacts or XMPP buddies before the row is inserted. Most delete and update methods change rows
 * and then call refreshCallList, which rebuilds mFilteredCursor and mFilterSize from the current
 * filter type and, with provisioning on, the logged-in user; getCommLogItem and getListSize read
 * that shared state. A cached map of voicemail numbers per account drives the relabelling of
 * voicemail rows when accounts change, and observers hear of list, missed-count and cursor changes
 * through the fire methods.
 */
package com.lanvino.common.controller.commlog.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.db.CallLogColumns;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.commlog.db.LocalCallLogConversion;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the controller and as its own events interface, since getEvents returns this. It
 * also observes the accounts, contacts and provisioning controllers. Writes usually follow one
 * pattern: change rows through mCallLogDBHelper, rebuild the filtered cursor, then fire observer
 * notifications.
 */
public class LocalCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> 
implements IAccountsCtrlObserver, ICommLogCtrlEvents, IContactsCtrlObserver, IProvisioningCtrlObserver{
    private static final String TAG = "LocalCommLogController";

    private IController mController;
    private IContactsCtrlEvents mContactsCtrl;
    /**
     * Provisioning username recorded at the last LoggedIn event. It stays null until then and is
     * used only to detect a change of user.
     */
    private String mOwner = null;
    
	/**
	 * Chosen by setCallLogFilterType and read by refreshCallList, which turns it into a callstat
	 * condition on the query.
	 */
	private ECallLogFilterType mCallLogFilterType; // Controls which part of
													// the log list is shown

	/** Cursor, that keeps track of the filtered entries in Call Log */
	private Cursor mFilteredCursor;

	/** The number of entries in filtered cursor */
	private int mFilterSize = 0;
	
	/**
	 * Shared instance from CallLogDBHelper.getInstance; shutDown calls destroyInstance on it.
	 */
	private CallLogDBHelper mCallLogDBHelper;
	/**
	 * Used only in createNewLog, to stop a running recording before its file is renamed.
	 */
	private CallManager mCallManager;
	/**
	 * Remote name of the latest missed entry written by addOneLogToDB in this instance. It stays
	 * null until a missed call is logged.
	 */
	private String mLastMissedCallDisplayName;
	
	/** Needed for updating the names of voicemail logs when the voice mail numbers change.*/
	private HashMap<String, String> mVoiceMailNumbersPerAccount;
	
	/** If the provisioning feature is used for this distribution */
	private boolean mFeatureProvisioning;
	
	// Persisted list screen details item and position
	private CommLogDataObject mCallLogItem;
	
	/**
	 * Plain storage for the UI: setPositionForScreen and getPositionForScreen only store and
	 * return it, as the CommLogDataObject pair does with mCallLogItem.
	 */
	private int mPosition;
	
	public LocalCommLogController(IController controller) {
		mController = controller;
		// The contacts events are fetched once and reused here, while addOneLogToDB also reaches
		// the contacts controller through mController.
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		mCallLogDBHelper = CallLogDBHelper.getInstance(mController);
		mCallManager = CallManager.getInstance();
		mLastMissedCallDisplayName = null;
		
		mVoiceMailNumbersPerAccount = new HashMap<String, String>();
		// Read only here, so the provisioning observer registration, the user column written in
		// addOneLogToDB and the user filter in refreshCallList all see the same value for the
		// object's lifetime.
		mFeatureProvisioning = mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureProvisioning);
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getContactsCtrl().getObservable().attachObserver(this);
		
		if(mFeatureProvisioning){
			mController.getProvisioningCtrl().getObservable().attachObserver(this);
		}
		
		// Fills mVoiceMailNumbersPerAccount before any log is written. The changed flag it returns
		// is not used here.
		getAllVoiceMailNumbers();
		
		// Must come last: it runs refreshCallList, which opens the first mFilteredCursor.
		// getCommLogItem, getListSize and shutDown all rely on that cursor and on mFilterSize.
		setCallLogFilterType(ECallLogFilterType.eAll);
	}
	
	@Override
	public void shutDown() throws Throwable {
		Log.d(TAG, "shutdown()");
		// The helper singleton is released first. The cursor it produced is closed next, and then
		// the observer registrations from the constructor are undone, the provisioning one under
		// the same flag as its attach.
		CallLogDBHelper.destroyInstance();
		
		mFilteredCursor.close();
		mController.getContactsCtrl().getObservable().detachObserver(this);
        mController.getAccountsCtrl().getObservable().detachObserver(this);
        
        if(mFeatureProvisioning){
        	mController.getProvisioningCtrl().getObservable().detachObserver(this);
        }
	}

	/**
	 * refreshCallList maps these to callstat conditions: eIn to 0, eOut to 1, eMissed to 2, and
	 * eAll adds no condition.
	 */
	public static enum ECallLogFilterType {
		eAll, eIn, eOut, eMissed
	};

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	/**
	 * Each fire method wraps one observer callback in an INotificationAction and hands it to
	 * notifyObserver.
	 */
	void fireOnLogListUpdated() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onLogListUpdated();
			}
		});
	}
	
	/**
	 * The count is captured as a final value when the action is built, so every observer receives
	 * the same number even if the table changes afterwards.
	 */
	void fireOnMissedCallListUpdated(final int missedCallCount) {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onMissedCallListUpdated(missedCallCount);
			}
		});
	}
	
	/**
	 * Called from refreshCallList through Threading.executeOnMainThread, so the callback runs on
	 * the main thread.
	 */
	void fireOnCallLogCursorRefreshed() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onCallLogCursorRefreshed();
			}
		});
	}

	@Override
	public void deleteAllLog() {
		Log.d(TAG,"Delete all from call log");
		Cursor c = null;
		try {
			c = mCallLogDBHelper.query(
					CallLogColumns.getContentUri(), // URI
					new String[] { "_id" }, // VALUES
					null, null, null);
			
			if (null != c) {
				if (c.moveToFirst()) {
					do {
						int id = c.getInt(c.
												getColumnIndex("_id"));
						
						mCallLogDBHelper.delete(CallLogColumns.getContentUri(), // URI
								"_id=" + id, null);
					}					
					while (c.moveToNext());
					
					refreshCallList();
					
					fireOnLogListUpdated();
					// Recomputed after the deletes; with every delete successful the table has no
					// newlog values left, so observers get 0.
					fireOnMissedCallListUpdated(getMissedCallCount());
				}
				else {
					Log.d(TAG,"Call log is empty");
				}
			}
			else {
				// Returning here skips the recording cleanup below. An empty log or a swallowed
				// exception still reaches that cleanup.
				return;
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		// If all calls are deleted from call log, delete all recordings as well
		if(mController.getSettingsCtrl().getEvents().callRecordingEnabled()) {
			RecordingUtils.deleteAllRecordings();
		}
	}
	
	@Override
	public void deleteLog(int id, String recFileName, int callStatus) {
		// Removes a single row by _id and refreshes the cursor. recFileName names the recording to
		// remove with it when call recording is on.
		Log.d(TAG,"OnDelete position: " + id);
		
		mCallLogDBHelper.delete(
				CallLogColumns.getContentUri(), // URI
				"_id=" + id, null);
		
		refreshCallList();
		
		fireOnLogListUpdated();
		
		// callStatus is the row's callstat value. Only 2 (missed) can change the unread missed
		// count, so only then is it recomputed.
		if(callStatus == 2) {
			fireOnMissedCallListUpdated(getMissedCallCount());
		}
		
		// If a call is deleted from call log, delete recording as well, if exists
		if(mController.getSettingsCtrl().getEvents().callRecordingEnabled()) {
			RecordingUtils.deleteFile(recFileName);
		}
	}
	
    @Override
    public void deleteIncomingCallsLog() {
        // Same flow as deleteAllLog but limited to callstat=0 rows. Each row's recording file is
        // removed with it when call recording is enabled, and that setting is read once before the
        // loop. addOneLogToDB writes callstat 0 rows with newlog=0, so no missed-count
        // notification follows.
        Log.d(TAG,"Delete incoming calls log");
        Cursor cursor = null;

        try {
            cursor = mCallLogDBHelper.query(
                    CallLogColumns.getContentUri(),
                    new String[] { "_id", "recording_file"},
                    "callstat=0",
                    null, null
            );

            if(cursor != null) {
                String recFileName;
                boolean isCallRecordingEnabled = mController.getSettingsCtrl().getEvents().callRecordingEnabled();
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        if (isCallRecordingEnabled) {
                            // The file name is read from the cursor before the row is deleted,
                            // because the row is the only place it is kept.
                            recFileName = cursor.getString(cursor.getColumnIndex("recording_file"));
                            RecordingUtils.deleteFile(recFileName);
                        }
                        mCallLogDBHelper.delete(
                                CallLogColumns.getContentUri(), // URI
                                "_id=" + id, null);
                    }
                    while (cursor.moveToNext());

                    refreshCallList();

                    fireOnLogListUpdated();
                } else {
                    Log.d(TAG, "Call log is empty");
                }
            }
        }
        catch(Exception e) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    @Override
    public void deleteOutgoingCallsLog() {
         // Mirror of deleteIncomingCallsLog for callstat=1 rows, which in addOneLogToDB include
         // outgoing calls and enterprise calls.
         Log.d(TAG,"Delete outgoing calls log");
         Cursor cursor = null;

        try {
            cursor = mCallLogDBHelper.query(
                    CallLogColumns.getContentUri(),
                    new String[] {"_id", "recording_file"},
                    "callstat=1",
                    null, null
            );
            if(cursor != null) {
                String recFileName;
                boolean isCallRecordingEnabled = mController.getSettingsCtrl().getEvents().callRecordingEnabled();
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.
                                getColumnIndex("_id"));
                        if (isCallRecordingEnabled) {
                            recFileName = cursor.getString(cursor.getColumnIndex("recording_file"));
                            RecordingUtils.deleteFile(recFileName);
                        }
                        mCallLogDBHelper.delete(
                                CallLogColumns.getContentUri(), // URI
                                "_id=" + id, null);
                    }
                    while (cursor.moveToNext());

                    refreshCallList();

                    fireOnLogListUpdated();
                } else {
                    Log.d(TAG, "Call log is empty");
                }
            }
        }
        catch(Exception e) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    public void deleteMissedCallsLog() {
        // Mirror for callstat=2 rows. Unlike the two others, it also fires
        // onMissedCallListUpdated, because these are the only rows addOneLogToDB stores with
        // newlog=1.
        Log.d(TAG,"Delete missed calls log");
        Cursor cursor = null;
    
        try {
            cursor = mCallLogDBHelper.query(
                    CallLogColumns.getContentUri(),
                    new String[] {"_id", "recording_file"},
                    "callstat=2",
                    null, null
            );         
            if(cursor != null) {
                String recFileName;
                boolean isCallRecordingEnabled = mController.getSettingsCtrl().getEvents().callRecordingEnabled();
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.
                                getColumnIndex("_id"));
                        if (isCallRecordingEnabled) {
                            recFileName = cursor.getString(cursor.getColumnIndex("recording_file"));
                            RecordingUtils.deleteFile(recFileName);
                        }
                        mCallLogDBHelper.delete(
                                CallLogColumns.getContentUri(), // URI
                                "_id=" + id, null);
                    }
                    while (cursor.moveToNext());
    
                    refreshCallList();
    
                    fireOnLogListUpdated();
                    fireOnMissedCallListUpdated(getMissedCallCount());
                } else {
                    Log.d(TAG, "Call log is empty");
                }
            }
        }
        catch(Exception e) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
    
        }
    }
	
	/**
	 * This function is used to set all call logs as read (operation triggered from UI)
	 */
	@Override
	public int markAllRead() {
		// Clearing newlog on every unread row makes getMissedCallCount return 0 afterwards. The
		// return value is how many rows were still unread: 3 unread missed calls give 3, followed
		// by a missed count of 0. The cursor is not rebuilt here.
		ContentValues contentValue = new ContentValues();		
		contentValue.put("newlog", 0);
		
		/* Updates all log items in db as "already seen" so that the badge count can be refreshed */
		int rowNum = mCallLogDBHelper.update(CallLogColumns.getContentUri(),
				contentValue, "newlog=1", null);
		
		// Notify UI to refresh the missed call count
		fireOnLogListUpdated();
		fireOnMissedCallListUpdated(getMissedCallCount());
		
		return rowNum;
	}

	/**
	 * Method for atomically returning the info about the given object contained in the call log
	 * @param position position of the requested object
	 * @return object at position position
	 */
	@Override
	public synchronized CommLogDataObject getCommLogItem(int position) {
		// Both this method and refreshCallList are synchronized on this object, so reading a row
		// never overlaps the close and re-query of the cursor. The inner lock is taken on
		// whichever cursor object is current.
		synchronized (mFilteredCursor) {
			return LocalCallLogConversion.getDataObject(mFilteredCursor, position);
		}
	}
	
	@Override
	public int getListSize() {
		// Row count cached by refreshCallList, so it matches mFilteredCursor as of the last
		// refresh.
		return mFilterSize;
	}

	/**
	 * Sets the contact id on each call log entry having the given phone number, so that the UI
	 * can use the contact id to retrieve picture and display name.
	 */
	public int updateContactIdByPhoneNumber(String number, long contactID) {
		ContentValues values = new ContentValues(1);
		values.put("commlog_contact_id", contactID);
		int updated = 0;
		
		// Remove quote characters
		String tmpNumber = number;
		// Both quote kinds are stripped before the value is embedded in the SQL literal. Double
		// quotes first become single quotes, then every single quote is removed, so a"b'c becomes
		// abc.
		if (tmpNumber != null) {
			tmpNumber = tmpNumber.replace('"', '\'');
			tmpNumber = tmpNumber.replaceAll("'", "");
		}
		
		try{
			updated = mCallLogDBHelper.update(CallLogColumns.getContentUri(), /** URI */
									values, /** new values */
									"number='"+tmpNumber+"'",
									null);
		}catch(Exception e){
			Log.w(TAG, "Exception while updating call info: ", e);
			// Only the failure path refreshes the cursor here. After a successful update,
			// mFilteredCursor keeps the old contact ids until the next refresh.
			refreshCallList();
		}

		// The number of rows whose number matched exactly, or 0 if none did or the update threw.
		return updated;
	}
	
	/**
	 * Sets the given name on each call log entry with the given contact id.
	 */
	@Override
	public int updateContactNameById(String name, long contactID) {
		ContentValues values = new ContentValues(1);
		values.put("name", name);
		int updated = 0;
		
		try {
			// Three cases by contactID. An id of 0 or above renames every row linked to that
			// contact. Exactly -1, stored for calls with no local contact, blanks those names and
			// lets updateVoiceMailLogsNames give voicemail rows their label back. Below -1, such
			// as the -3 or -5 written in addOneLogToDB, changes nothing and returns 0.
			if (contactID > -1) {
				updated = mCallLogDBHelper.update(
						CallLogColumns.getContentUri(), // URI
						values, // updated values
						"commlog_contact_id='" + contactID + "'", // clause
						null);
			} 
			else if (contactID == -1) {
				ContentValues emptyNameValues = new ContentValues(1);
				emptyNameValues.put("name", "");
				
				updated = mCallLogDBHelper.update(
						CallLogColumns.getContentUri(), // URI
						emptyNameValues, // updated values
						"commlog_contact_id='" + contactID + "'", // clause
						null);
				
				// false/false: the -1 rows were just blanked, so no existing label needs clearing,
				// and refreshCallList runs below anyway.
				updateVoiceMailLogsNames(false, false);
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception while updating call info: ", e);
		}
		
		// Runs whether the update succeeded, threw or changed nothing.
		refreshCallList();
		return updated;
	}

	/**
	 * Sets the contact id on call log entries matching the given number and name.
	 */
	@Override
	public int updateContactIdByPhoneNumberAndName(String name, String number, long id) {
		Log.i(TAG, "updateContactIdByPhoneNumberAndName name: "+ name+ ", number: "+number+", id: "+id);
		ContentValues values = new ContentValues(1);
		values.put("commlog_contact_id", id);

		int retVal = 0;
		
		// Remove quote characters
		String tmpNumber = number;
		if (tmpNumber != null) {
			tmpNumber = tmpNumber.replace('"', '\'');
			tmpNumber = tmpNumber.replaceAll("'", "");	
		}
		
		String tmpName = name;
		if (tmpName != null) {
			tmpName = tmpName.replace('"', '\'');
			tmpName = tmpName.replaceAll("'", "");
		}
		
		// Matches on number and name together, both quote-stripped. A row gets the id only when
		// its stored name is exactly the given one, for instance after
		// updateCallLogNameByPhoneNumber has written it. As in updateContactIdByPhoneNumber, the
		// cursor is refreshed only when the update throws.
		try {
			retVal = mCallLogDBHelper.update(CallLogColumns.getContentUri(), 
					values,
					"number='" + tmpNumber + "' AND name='" +tmpName+ "'", 
					null);
		} catch (Exception e) {
			Log.w(TAG, "Exception while updating call info: ", e);
			refreshCallList();
		}
		return retVal;
	}
	
	/**
	 * Sets the given name on each call log entry having the given phone number.
	 */
	public int updateCallLogNameByPhoneNumber(String name, String number) {
		// Overwrites the name on every row with that exact number, whatever its contact id.
		// updateGenband and updateXMPPBuddies use the returned row count to tell which number
		// spelling matched.
		ContentValues values = new ContentValues(1);
		values.put("name", name);
		int retVal = 0;
		// Remove quote characters
		String tmpNumber = number;
		if (tmpNumber != null) {
			tmpNumber = tmpNumber.replace('"', '\'');
			tmpNumber = tmpNumber.replaceAll("'", "");
		}
		try {
			retVal = mCallLogDBHelper.update(CallLogColumns.getContentUri(), /** URI */
					values, /** new values */
					"number='" + tmpNumber + "'",
					null);

		} catch (Exception e) {
			Log.w(TAG, "Exception while updating call info: ", e);
		}
		refreshCallList();
		return retVal;
	}
	
	
	@Override
	public int updateNumberType(String phoneNumberType, int id) { 
	    // Targets rows by _id; the count of changed rows is returned, and the cursor is refreshed
	    // even when the update throws.
	    ContentValues values = new ContentValues(1); 
	    values.put("number_type", phoneNumberType);
	    int retVal = 0;
	    try { 
	        retVal = mCallLogDBHelper.update(
	        		CallLogColumns.getContentUri(), 
	        		values, 
	        		"_id='" + id + "'", 
	        		null); 
	    } catch (Exception e) { 
	        Log.w(TAG, "Exception while updating calllog info: ", e); 
	    } 
	    refreshCallList(); 
	    return retVal;
	} 

    public int updateNumberTypeByNumberAndName(String phoneNumberType, String number, String name) { 
        // Used by the genband and XMPP phone-type helpers. The name condition limits the change to
        // rows already carrying that friend's display name rather than every row with the number.
        ContentValues values = new ContentValues(1); 
        values.put("number_type", phoneNumberType);
        int retVal = 0;
        // Remove quote characters
        String tmpNumber = number;
        if (tmpNumber != null) {
            tmpNumber = tmpNumber.replace('"', '\'').replaceAll("'", "");
        }
        String tmpName = name;
        if (tmpName != null) {
            tmpName = tmpName.replace('"', '\'').replaceAll("'", "");
        }
        try { 
            retVal = mCallLogDBHelper.update(
                    CallLogColumns.getContentUri(), 
                    values, 
                    "number='" + tmpNumber + "' AND name='" + tmpName + "'", 
                    null); 
        } catch (Exception e) { 
            Log.w(TAG, "Exception while updating calllog info: ", e); 
        } 
        refreshCallList(); 
        return retVal;
    } 
    
	private int updateNumberTypeByContactIDAndNumber(String phoneNumberType, int id, String number) { 
	    // Called from updatePhoneType with the local contact's id. Only rows already linked to
	    // that contact and holding the raw number get the new type.
	    ContentValues values = new ContentValues(1); 
	    values.put("number_type", phoneNumberType);
	    int retVal = 0;
	    // Remove quote characters
	    String tmpNumber = number;
	    if (tmpNumber != null) {
	        tmpNumber = tmpNumber.replace('"', '\'').replaceAll("'", "");
	    }
	    try { 
	        retVal = mCallLogDBHelper.update(
	        		CallLogColumns.getContentUri(), 
	        		values, 
	        		"commlog_contact_id='" + id + "' AND number='" + tmpNumber + "'", 
	        		null); 
	    } catch (Exception e) { 
	        Log.w(TAG, "Exception while updating calllog info: ", e); 
	    } 
	    refreshCallList(); 
	    return retVal;
	} 
	/**
	 * Method that calculates how many new entries user haven't seen yet
	 * from CallLog.
	 * 
	 * @return Number of new missed calls
	 */
	@Override
	public int getMissedCallCount() {
	     // Sums newlog over every row instead of filtering by callstat. addOneLogToDB stores
	     // newlog=1 only for missed entries and markAllRead resets it to 0, so the sum is the
	     // number of missed calls not yet marked read. For example, rows with newlog 1, 0 and 1
	     // give 2. A failing query gives 0.
	     Cursor cursor = null;
	     int res =0;
	     try {
	         cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(),
	                                        new String[] { "newlog" },
	                                        null, null, null);
	     } catch (Exception e) {
	         cursor = null;
	     }

	
	     if(null != cursor) {
	         if(cursor.moveToFirst()) {
	             do{
	                res += cursor.getInt(cursor.getColumnIndex("newlog"));
	             }
	             while(cursor.moveToNext());                 
	          }
	         cursor.close();
	      }
	    
	     return res;
	}
	
	@Override
	public String getLastMissedCallDisplayName(){
		return mLastMissedCallDisplayName;
	}

	@Override
	public void createNewLog(ICommLog log) {
		// Logs that fail validateCallLog are dropped without any write or notification.
		if(log.validateCallLog() == true){
			//create id here
			int id;
			//(1) get all current id
			id = 0;
			// The new _id is one more than the largest existing _id, found by scanning every row:
			// ids 3, 7 and 5 give 8, and an empty table gives 1. The id must be known before the
			// insert because the recording file name is derived from it.
			Cursor cur = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[] { "_id" }, null, null, null);
			int columnIndex = cur.getColumnIndex("_id");
			while(cur.moveToNext())
			{
			    int tempId = cur.getInt(columnIndex);
			    if(tempId > id)
		    	{
		    		id = tempId;
		    	}
			}
			//(2) increase id by 1
			id++;
			//(3) set id to log
			log.setId(id);
			cur.close();
			
			// If call recording is enabled, a temp recording file may exist.
			// It has to be renamed with the unique ID created to make the connection between the call and recording
			if(mController.getSettingsCtrl().getEvents().callRecordingEnabled()) {
				// Recording is stopped first so the temporary file is finished before it is
				// renamed to the name built from the new id. If renaming fails, the entry keeps
				// whatever recording file the log already held.
				int callId = log.getOrigCallId();
				
				// Stop recording if it is still in progress
				if(mCallManager.isCallRecordingActive(callId)) {
					mCallManager.stopCallRecording(callId);
				}
				
				// Try renaming the call recording
				// If successful, set the value for the CallLogItem
				String recFileName = RecordingUtils.getFileNameFromCallLogId(id);
				if(RecordingUtils.renameTempFile(callId, recFileName)) {
					log.setRecordingFile(recFileName);
				}
			}
			
			ContentValues cv = new ContentValues();
			// Besides filling cv, addOneLogToDB updates mLastMissedCallDisplayName for missed
			// entries.
			addOneLogToDB(log, cv);
			//create
			mCallLogDBHelper.insert(CallLogColumns.getContentUri(), //URI 
								   cv);
			// Only missed entries change the unread count. onLogListUpdated is not fired here;
			// observers get the cursor notification from refreshCallList instead.
			if(log.getCallStatus() == ICommLog.ECallStatus.CALL_STATUS_MISSED)
			{
				fireOnMissedCallListUpdated(getMissedCallCount());
			}
			refreshCallList();
		}
	}

	// Called from UI to set the filter which will be used in refreshCallList
	@Override
	public void setCallLogFilterType(ECallLogFilterType callLogFilterType) {
		// Takes effect immediately: the cursor and mFilterSize are rebuilt with the new callstat
		// condition.
		mCallLogFilterType = callLogFilterType;
		refreshCallList();
	}

	// Can be used in UI to check the current filter
	@Override
	public ECallLogFilterType getCallLogFilterType() {
		return mCallLogFilterType;
	}

	@Override
	public synchronized void refreshCallList() {
		// The notification is posted to the main thread rather than fired directly, so observers
		// run it on that thread, independently of when the new cursor below is in place.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				fireOnCallLogCursorRefreshed();
			}
		});
		
		// The old cursor is closed before the new query. Readers in getCommLogItem wait on this
		// object's lock, so they do not see it in between.
		if (mFilteredCursor != null && !mFilteredCursor.isClosed()) {
			mFilteredCursor.close();
		}
		
		String whereArgs = "";
		String[] selectionArgs = null;
		
		// With provisioning, only rows of the logged-in user or of no user are shown, and the
		// username is passed as a bound argument. With eMissed the full clause becomes ( user = ?
		// OR user IS NULL OR user = '' ) AND callstat=2. Without provisioning and with eAll it
		// stays empty.
		if(mFeatureProvisioning){
			String user = mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername);
			
			// Show log items where username matches or is empty.
			whereArgs = "( user = ? OR " +
					"user IS NULL OR " +
					"user = '' )";
			selectionArgs = new String[] { String.valueOf(user) };
		}
		
		if(mFeatureProvisioning && mCallLogFilterType != ECallLogFilterType.eAll){
			whereArgs += " AND ";
		}
		
		if (mCallLogFilterType != ECallLogFilterType.eAll) 
		{
			if (mCallLogFilterType == ECallLogFilterType.eIn) {
				 whereArgs += "callstat=0";	
			} else if (mCallLogFilterType == ECallLogFilterType.eOut) {
		        whereArgs += "callstat=1";	
			} else if (mCallLogFilterType == ECallLogFilterType.eMissed) {
				whereArgs += "callstat=2";
			} else {
			    whereArgs = null;
			}
		}
		
		// Later refreshes ask only for LocalCallLogConversion.DesiredColumns and lock the old
		// cursor object while swapping. A failing query leaves the field null, so the fallback
		// below runs.
		if (mFilteredCursor != null) {
			synchronized (mFilteredCursor) {
				try {
					mFilteredCursor = mCallLogDBHelper.query(
							CallLogColumns.getContentUri(), // URI
							LocalCallLogConversion.DesiredColumns, whereArgs,
							selectionArgs, null);
				} catch (Exception e) {
					if (mFilteredCursor != null) {
						mFilteredCursor.close();
					}
					mFilteredCursor = null;
				}
			}
		}
		// The first refresh from the constructor, or one after a failed query, asks for all
		// columns with a null projection instead of DesiredColumns.
		if (mFilteredCursor == null) { // first call or query failed
			mFilteredCursor = mCallLogDBHelper.query(
					CallLogColumns.getContentUri(), // URI
					null, // VALUES
					whereArgs, selectionArgs, null);
		}
		
		// Cached for getListSize. With eMissed this counts the missed rows visible to the current
		// user, read or not.
		mFilterSize = mFilteredCursor.getCount();
	}

	private void addOneLogToDB(ICommLog log, ContentValues cv) {
		cv.put( "account",
				log.getAccountNickname() );
		
		// If the contact ID is not set, we try to get contact ID directly from the phone number. It has lower priority than
		// the one which was found during the call, but in case it can be found now but couldn't be found previously,
		// it's better to have it rather than leaving it -1.
		int cid = (int) log.getContactID();
		// Any id below 1, including 0, counts as unset and is replaced by a lookup on the remote
		// extension. The lookup's result, possibly -1, is stored as is.
		if(cid < 1) {
			cid = mController.getContactsCtrl().getEvents().getContactID(log.getRemoteExtension());
		}
		
		cv.put( "commlog_contact_id", cid );
		
		// Any id other than -1 is treated as a local contact. Its name and phone type then come
		// from the contacts controller, not from the remote name.
		if(cid != -1) { // local contact
			cv.put( "name",
					mController.getContactsCtrl().getEvents()
					        .getContactNameById(cid) 
					);
			String numberType = mContactsCtrl.getPhoneTypeForNumber(log.getRemoteExtension(), cid);
			cv.put ("number_type", numberType); 
		}
		else {
			//Check if it's a genband account
			if(mController.getSettingsCtrl().getEvents().genbandEnabled()){
				//then we have to check if it's call from genband contact and
				//change the contact id to -3
				IGenbandContactCtrlEvents genbandCtrl = mController.
						getGenbandContactCtrl().getEvents();
				// When genbandEnabled is true, XMPP buddies are never consulted for calls without
				// a local contact. The genband lookup either matches or falls back to the remote
				// name.
				String account = log.getAccountNickname();
				String numberWithoutDomain = log.getRemoteExtension();
				String cleanNumber = Validator.sanitizeNumber(numberWithoutDomain);
				// The sanitized extension is split at '@'. With ShowUriDomain off, the sanitized
				// form also loses its domain. numberWithDomain always takes the account's own
				// domain, not the remote one. If sanitizing yields null, numberWithoutDomain stays
				// the raw extension. Lookups run through these spellings until one returns a
				// contact.
				if (cleanNumber != null)
                {
                    int liRemoveFrom = cleanNumber.indexOf("@");
                    if (liRemoveFrom > 0) {
                        numberWithoutDomain = (String) cleanNumber.subSequence(0, liRemoveFrom);
                        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ShowUriDomain)) {
                            cleanNumber = numberWithoutDomain;
                        }
                    }
                }
                String numberWithDomain = numberWithoutDomain+"@"+mController.getAccountsCtrl().
                        getEvents().getAccount(account).getDomain();
                List<GenbandContactDataObject> friends = genbandCtrl.
                        getContactByAddressAndPhone(numberWithoutDomain,account);
                if(friends.size() == 0) {
                    friends = genbandCtrl.getContactByAddressAndPhone(cleanNumber,account);
                }
                if(friends.size() == 0){
                    friends = genbandCtrl.getContactByAddressAndPhone(numberWithDomain,account);
                }
                if(friends.size() == 0){
                    friends = genbandCtrl.getContactByAddressAndPhone(numberWithoutDomain,account);
                }
                if(friends.size() != 0){
                    if(friends.get(0) != null){
                        // Name and phone type come from the first match; the type is looked up
                        // with the remote name as its input.
                        cv.put("commlog_contact_id", -3);
                        cv.put("name",friends.get(0).getDisplayName());
                        String numberType = genbandCtrl.getPhoneTypeForGenbandFriend(
                                log.getRemoteName(), friends.get(0));
                        cv.put ("number_type", numberType); 
                    }
                    else{
                        cv.put( "name", log.getRemoteName());
                    }
                }
                else{
                    cv.put( "name", log.getRemoteName());
                }
			}
			else if (mController.getBuddyCtrl().getEvents().
			        getXmppBuddyByPhoneNumber(log.getRemoteExtension()) !=null)
			{
			    // -5 marks rows matched to an XMPP buddy by the remote extension. The phone type
			    // is taken from the first vCard entry whose number equals the extension exactly.
			    XmppBuddy xmppBuddy = mController.getBuddyCtrl().
			            getEvents().getXmppBuddyByPhoneNumber(log.getRemoteExtension());
	            cv.put( "name",
	                    xmppBuddy.getDisplayName());
	            cv.put( "commlog_contact_id",
	            		-5);
	            
	             
	            if ( xmppBuddy.getVCard() != null )
	            {
    	            ArrayList<VCard.PhoneNumberType> phoneList = xmppBuddy.getVCard().getPhoneList();
    	            for (VCard.PhoneNumberType phoneNumberType : phoneList) {
    	                if(phoneNumberType.number.equals(log.getRemoteExtension())){
    	                    cv.put ("number_type", 
    	                            phoneNumberType.phoneType.name());  
    	                    break;
    	                }
                    }
	            }
			}
			else {
				// Using remote name as a fallback option,works for some accounts
				// and irrelevant for others
				cv.put("name", log.getRemoteName());
			}
		}
		
		String number = log.getRemoteExtension();
		String domain = "";
		
		// The stored number loses its domain: 1001@pbx stores 1001 and yields domain pbx. That
		// domain becomes remote_host only when the log has no remote domain of its own. An
		// extension starting with '@' (index 0) is stored whole with an empty domain.
		if (number.contains("@")) {
			int at = number.indexOf("@");
			if (at > 0) {
				domain = number.substring(at + 1);
				number = number.substring(0, at);
			}
		}
		
		if (TextUtils.isEmpty(log.getRemoteDomain()) && !TextUtils.isEmpty(domain)) {
			cv.put("remote_host", domain);
		}
		else {
			cv.put("remote_host", log.getRemoteDomain());
		}
		
		cv.put( "number", number );
		cv.put( "action", 3 );
		cv.put( "transfer", 4 );
		// The _id chosen in createNewLog is written explicitly instead of being left to the
		// database.
		cv.put( "_id", log.getId());

		int calStatus;
		// callstat: direction 0 gives 1 (outgoing) before the missed check, so such a log is never
		// stored as 2. Otherwise a missed call gives 2, a remaining enterprise call is filed with
		// outgoing as 1, and anything else is 0 (incoming).
		if(log.getDirection() == 0)
		{
			calStatus = 1;
		}
		else if(log.getCallStatus().equals(ICommLog.ECallStatus.CALL_STATUS_MISSED))
		{
			calStatus = 2;
		}
		else
		{
			if (log.isEnterpriseCall())
			{
				calStatus = 1;
			}
			else
			{
				calStatus = 0;
			}
		}
		
		cv.put( "callstat", calStatus);

		// Only missed entries start unread, which is what getMissedCallCount sums.
		if(calStatus == 2)
		{
			cv.put( "newlog", 1 );
			mLastMissedCallDisplayName = log.getRemoteName();
		}
		else
		{
			cv.put( "newlog", 0 );
		}
		
		Date date = log.getTime();
		// Stored as milliseconds since the epoch, as Date.getTime returns.
		cv.put( "dtime", date.getTime() );
		cv.put("duration", log.getCallDuration());

		// Call recording
		cv.put("recording_file", log.getRecordingFile());
		cv.put("forwarded_to", log.getForwardTo());
		cv.put("account_domain", log.getAccountDomain());		
		cv.put("account_username", log.getAccountUsername());		

		
		// Write currently logged in provisioning user name to entry
		if(mFeatureProvisioning){
			String user = mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername);
			cv.put("user", user);	
		}
	}
	
	/**
	 * No-op callbacks: the implemented interfaces require them, but this controller takes no
	 * action on these events.
	 */
	@Override
	public void reloadCommLogData() {
	}

	@Override
	public void onContactListChanged() {
	}
	
	@Override
	public void onContactsLoaded() {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
		// Labels are rewritten only when the per-account numbers differ from the cached map.
		// true/true first clears existing labels, then refreshes and notifies if any row changed.
		if(getAllVoiceMailNumbers()){
			// Update the names of voicemail notification logs according to updated voicemail numbers
			updateVoiceMailLogsNames(true, true);
		}
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		// Same reaction for an account being added, changed or deleted, since each of these can
		// add, alter or remove a voicemail number.
		if(getAllVoiceMailNumbers()){
			// Update the names of voicemail notification logs according to updated voicemail 
			// number
			updateVoiceMailLogsNames(true, true);
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
	}

	@Override
	public void onVpnConnectionFailed(int errCode, String msg) {
	}

	private boolean getAllVoiceMailNumbers(){
		// Builds a map from nickname to number for SIP accounts with a non-empty voicemail number.
		// It replaces the cache only when the content differs and returns true in that case. Two
		// accounts with the same nickname keep the later number. With no such accounts the new map
		// is empty, so an already empty cache reports no change.
		boolean changed = false;
		HashMap<String, String> newMap = new HashMap<>();
		
		List<Account> sipAccounts = mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);
				
		for(Account acc : sipAccounts){
			if(!TextUtils.isEmpty(acc.getVoiceMailNumber())){
				String voiceMailNumber = acc.getVoiceMailNumber();
				newMap.put(acc.getNickname(), voiceMailNumber);
			}
		}
		
		if(!compareMaps(newMap, mVoiceMailNumbersPerAccount)){
			mVoiceMailNumbersPerAccount = newMap;
			changed = true;
		}
		
		return changed;
	}
	
	private String getVoiceMailQueryString(){
		// Reloads lazily when the cache is empty; it can stay empty if no SIP account has a
		// voicemail number.
		if(mVoiceMailNumbersPerAccount.isEmpty()){
			getAllVoiceMailNumbers();
		}
		
		// Produces a fragment meant to follow another condition, starting with AND, or an empty
		// string when there are no voicemail numbers. For account acc1 with number *97 the result
		// is AND ((number=='*97' AND account=='acc1')), with further accounts joined by OR inside
		// the outer parentheses.
		String voiceMailQuery = "";
		
		if(!mVoiceMailNumbersPerAccount.isEmpty()){
			voiceMailQuery += " AND (";
			
			for(String accNick : mVoiceMailNumbersPerAccount.keySet()){
				String vmNumber = mVoiceMailNumbersPerAccount.get(accNick);
				
				// Remove quote characters
				String tmpNumber = vmNumber;
				if (tmpNumber != null) {
					tmpNumber = tmpNumber.replace('"', '\'');
					tmpNumber = tmpNumber.replaceAll("'", "");	
				}
				
				String tmpNick = accNick;
				if (tmpNick != null) {
					tmpNick = tmpNick.replace('"', '\'');
					tmpNick = tmpNick.replaceAll("'", "");
				}
				
				voiceMailQuery += "(number=='" + tmpNumber + "' AND " + 
						"account=='" + tmpNick + "') OR ";
			}
			
			// Cuts the trailing OR left by the loop at its last occurrence before the closing
			// parenthesis is added.
			voiceMailQuery = voiceMailQuery.substring(0, voiceMailQuery.lastIndexOf(" OR "));
			voiceMailQuery += ")";
		}
		
		return voiceMailQuery;
	}
	
	/**
	 * Finds the Voicemail notification logs and changes their name accordingly.
	 * @param removeCurrentVMNames true if there can be voicemail logs with already assigned name ('Voice Mail').
	 * @param callRefreshUI true if you want to immediately refresh the UI
	 */
	private void updateVoiceMailLogsNames(boolean removeCurrentVMNames, boolean callRefreshUI){
		if(mVoiceMailNumbersPerAccount.isEmpty()){
			getAllVoiceMailNumbers();
		}
		
		int updates = 0;
		ContentValues contentValue = new ContentValues();
		
		// We first remove names from current logs
		if(removeCurrentVMNames){
			// The localized tVoiceMail label is quote-stripped like the numbers so it can be
			// embedded as a literal. Rows with a negative contact id that carry the label are
			// blanked, so a number that stopped being a voicemail number loses it.
			String tmpNumber = Utils.getResourceString("tVoiceMail");
			if (tmpNumber != null) {
				tmpNumber = tmpNumber.replace('"', '\'');
				tmpNumber = tmpNumber.replaceAll("'", "");	
			}
			
			contentValue.put("name", "");
			updates += mCallLogDBHelper.update(CallLogColumns.getContentUri(), 
					contentValue, 
					"commlog_contact_id<0 AND name='" + tmpNumber + "'", 
					null);
		}
		
		// Get the query string for the Voicemail row(s).
		String vmQuery = getVoiceMailQueryString();
		
		// Only if Voice Mail accounts are configured, update the logs with new names.
		if(!TextUtils.isEmpty(vmQuery)){
			// The same ContentValues is reused, and this put replaces the blank name from the
			// first step. Only rows with a negative contact id, an empty name and a current
			// voicemail number/account pair get the label, so rows named from a contact or buddy
			// keep their names.
			contentValue.put("name", Utils.getResourceString("tVoiceMail"));
			updates += mCallLogDBHelper.update(CallLogColumns.getContentUri(), 
					contentValue, 
					"commlog_contact_id<0 AND name=''" + vmQuery, 
					null);
		}
		
		// Refreshes and notifies only when asked and when at least one row changed in either step.
		if(callRefreshUI && updates != 0){
			refreshCallList();
			fireOnLogListUpdated();
		}
	}
	
	/**
	 * Compares two {@code Map} objects for content equality.
	 * 
	 * @param map1
	 *            map 1
	 * @param map2
	 *            map 2
	 * @return {@code true} if the content of the two maps is equal; {@code false} otherwise
	 */
	private static <K, V> boolean compareMaps(Map<K, V> map1, Map<K, V> map2) {
		// Maps of different size differ at once. For equal sizes, every key of either map must be
		// in both with equal values, and null equals only null. For example, {a=1} and {b=1} both
		// have size 1 but differ on key a.
		if (map1.size() == map2.size()) {
			HashSet<K> allKeys = new HashSet<K>();
			
			allKeys.addAll(map1.keySet());
			allKeys.addAll(map2.keySet());
			
			boolean retVal = true;
			
			for (K key : allKeys) {
				if (map1.containsKey(key) != map2.containsKey(key) || !equal(map1.get(key), map2.get(key))) {
					retVal = false;
					break;
				}
			}
			
			return retVal;
		}
		
		return false;
	}
	
	private static boolean equal(Object obj1, Object obj2) {
		// Null-tolerant equality: two nulls match, while a null and a non-null never do.
		return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));
	}

	@Override
	public void onContactDeleted() {
		
	}

	@Override
	public void onPhoneNumberListUpdated() {
		// Only notifies; stored rows and the cursor are left untouched.
		fireOnLogListUpdated();
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject callLogDataObject) {
		// Tries four spellings of the entry's number against local contacts and stops at the first
		// that returns pairs: raw without domain, raw with domain, sanitized without, sanitized
		// with domain. The result may be empty, and updateGenericList cannot take an empty list
		// because it reads element 0.
		ArrayList<ContactIDPhoneNumberPair> contactIDPhoneNumberPairs = mContactsCtrl.getListOfIdsByPhoneNumber(
				getNumberWithoutDomain(callLogDataObject));
		if(contactIDPhoneNumberPairs.size() == 0){
			contactIDPhoneNumberPairs =  mContactsCtrl.getListOfIdsByPhoneNumber(
					getNumberWithDomain(callLogDataObject));
		}
		if(contactIDPhoneNumberPairs.size() == 0){
			contactIDPhoneNumberPairs =  mContactsCtrl.getListOfIdsByPhoneNumber(
					getSanitizedNumberWithoutDomain(callLogDataObject));
		}
		if(contactIDPhoneNumberPairs.size() == 0){
			contactIDPhoneNumberPairs =  mContactsCtrl.getListOfIdsByPhoneNumber(
					getSanitizedNumberWithDomain(callLogDataObject));
		}
		
		return contactIDPhoneNumberPairs;
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject callLogDataObject) {
		List<GenbandContactDataObject> friends = new ArrayList<GenbandContactDataObject>();
		
		// Returns an empty list when genband is off, when no account name is found even through
		// the primary account, or when the friends are not loaded. Otherwise lookups go from most
		// to least normalized: sanitized with domain, sanitized without, raw without, raw with
		// domain.
		if(mController.getSettingsCtrl().getEvents().genbandEnabled()){
			//check genband contact (favorites)
			String account = callLogDataObject.getAccount();
			if(TextUtils.isEmpty(account)){
				Log.d(TAG, "There is a problem with getting the account from the CommLogItem. Use Primary Account");
				if(mController.getAccountsCtrl().getEvents().getPrimaryAccount() != null){
					account = mController.getAccountsCtrl().
							getEvents().getPrimaryAccount().getNickname();
				}
			}
			if(TextUtils.isEmpty(account)){
				return friends;
			}
			IGenbandContactCtrlEvents genbandCtrl = mController.
					getGenbandContactCtrl().getEvents();
			if(!genbandCtrl.areFriendsLoaded()){
				Log.d(TAG, "Genband Contacts not loaded yet do not update");
				return friends;
			}
			friends = genbandCtrl.getContactByAddressAndPhone(getSanitizedNumberWithDomain(callLogDataObject), account);
			if(friends.size() == 0){
			    friends = genbandCtrl.getContactByAddressAndPhone(getSanitizedNumberWithoutDomain(callLogDataObject), account);
			}
			if(friends.size() == 0) {
			    friends = genbandCtrl.getContactByAddressAndPhone(getNumberWithoutDomain(callLogDataObject), account);
			}
			if(friends.size() == 0){
				friends = genbandCtrl.getContactByAddressAndPhone(getNumberWithDomain(callLogDataObject),account);
			}
			if(friends.size() > 0){
				return friends;
			}
		}
		
		return friends;
	}
	
	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject callLogDataObject) {
		// Same four-spelling search as checkGenericOnly, in the same order, against XMPP buddies.
		IBuddyCtrlEvents buddiesCtrl = mController.
				getBuddyCtrl().getEvents();
		ArrayList<XmppBuddy> xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getNumberWithoutDomain(callLogDataObject));
		if(xmppBuddies.size() == 0){
			xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getNumberWithDomain(callLogDataObject));
		}
		if(xmppBuddies.size() == 0){
			xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getSanitizedNumberWithoutDomain(callLogDataObject));
		}
		if(xmppBuddies.size() == 0){
			xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getSanitizedNumberWithDomain(callLogDataObject));
		}
		return xmppBuddies;
	}

	@Override
	public String getNumberWithDomain(CommLogDataObject callLogDataObject) {
		String number = callLogDataObject.getNumber();
		String numberWithDomain = number;
		// A domain is added only when the number has no '@': the remote host if set, else the
		// account domain. 1001 with remote host pbx gives 1001@pbx, while a number already holding
		// '@' is returned as is.
		if (!numberWithDomain.contains("@")) {
			if (!TextUtils.isEmpty(callLogDataObject.getRemoteHost())) {
				numberWithDomain += "@" + callLogDataObject.getRemoteHost();
			}
			else {
				numberWithDomain += "@" + callLogDataObject.getAccountDomain();
			}
		}
		
		return numberWithDomain;
	}
	
	@Override
	public String getNumberWithoutDomain(CommLogDataObject callLogDataObject) {
		String number = callLogDataObject.getNumber();
        String numberWithoutDomain = number;
        if(number != null)
        {
            // Keeps the part before the first '@' only when '@' is not the first character:
            // 1001@pbx gives 1001, @pbx stays @pbx, and null is returned unchanged.
            int liRemoveFrom = number.indexOf("@");
            if ( liRemoveFrom > 0 ) {
                numberWithoutDomain = (String) number.subSequence(0, liRemoveFrom);
            }
        }

        return numberWithoutDomain;
	}
	
	public String getSanitizedNumberWithoutDomain(CommLogDataObject callLogDataObject) {
        String number = callLogDataObject.getNumber();
        String cleanNumberWithoutDomain = number;
        if(number != null)
        {
            int liRemoveFrom = number.indexOf("@");
            if ( liRemoveFrom > 0 ) {
                cleanNumberWithoutDomain = (String)number.subSequence(0, liRemoveFrom);
            }
        }

        // Strips the domain as getNumberWithoutDomain does, then removes '+', spaces and '-', so
        // +1 555-0100@pbx gives 15550100.
        String cleanNumber = sanitizeNumber(cleanNumberWithoutDomain);

        return cleanNumber;
    }
    
    public String getSanitizedNumberWithDomain(CommLogDataObject callLogDataObject) {
    	String number = callLogDataObject.getNumber();
        if(number != null)
        {
            int liRemoveFrom = number.indexOf("@");
            if ( liRemoveFrom > 0 ) {
                number = (String)number.subSequence(0, liRemoveFrom);
            }
        }

        String cleanNumber = sanitizeNumber(number);
        String cleanNumberWithDomain;
        // A domain is always appended to the sanitized part, the remote host or else the account
        // domain, even when the original number had its own: +1 555@pbx with remote host pbx gives
        // 1555@pbx.
        if (!TextUtils.isEmpty(callLogDataObject.getRemoteHost())) {
            cleanNumberWithDomain = cleanNumber + "@" + callLogDataObject.getRemoteHost();
        }
        else {
            cleanNumberWithDomain =  cleanNumber + "@" + callLogDataObject.getAccountDomain();
        }

        return cleanNumberWithDomain;
    }

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contactIDPhoneNumberPairs,
			CommLogDataObject callLogDataObject) {
		int update = 0;
		ContactIDPhoneNumberPair relatedContact = null;

		// Keeps the last pair whose id equals the entry's contact id; the loop does not stop at
		// the first match, so a later duplicate wins.
		for (ContactIDPhoneNumberPair pair : contactIDPhoneNumberPairs) {
			if (pair.id == callLogDataObject.getContactId()) {
				relatedContact = pair;
			}
		}

		ContactData contactData = null;

		// Path one: the entry is already linked to one of the matched contacts, so only the name
		// and phone type are refreshed from that contact.
		if (relatedContact != null) {
			contactData = mContactsCtrl.getContactById(relatedContact.id);
			if(contactData != null){
				ContactFullInfo contact = new ContactFullInfo(contactData);
				update = updateContactNameById(contact.getDisplayName(), relatedContact.id);
				update += updatePhoneType(contact, callLogDataObject);
								
			}

		}
		// Path two: no pair matched the entry's contact id, or that contact could not be loaded.
		// The first pair's id is written to every row with this number, then name and phone type
		// follow. The total adds up rows touched by each step, so one row changed three times
		// contributes 3.
		if (relatedContact == null || contactData == null) {
			update = updateContactIdByPhoneNumber(callLogDataObject.getNumber(), contactIDPhoneNumberPairs.
					get(0).id);
			contactData = mContactsCtrl.getContactById(contactIDPhoneNumberPairs.get(0).id);
			if(contactData != null){
				ContactFullInfo contact = new ContactFullInfo(contactData);
				update += updateContactNameById(contact.getDisplayName(), contactIDPhoneNumberPairs.get(0).id);
				update += updatePhoneType(contact, callLogDataObject);
			}
		}
		return update;
	}

	private int updatePhoneType(ContactFullInfo contact, CommLogDataObject callLogDataObject){
		int update =0;
		
		// Finds this call's entry among the contact's phone numbers by trying five spellings, raw
		// first. Its subtype string is written to rows linked to the contact with the raw number,
		// and 0 is returned when no spelling matches.
		PhoneNumber phoneNumberData = contact.getPhoneNumberData(callLogDataObject.getNumber());
		if(phoneNumberData == null){
			phoneNumberData = contact.getPhoneNumberData(getNumberWithoutDomain(callLogDataObject));
		};
		if(phoneNumberData == null){
			phoneNumberData = contact.getPhoneNumberData(getNumberWithDomain(callLogDataObject));
		};
		if(phoneNumberData == null){
			phoneNumberData = contact.getPhoneNumberData(getSanitizedNumberWithoutDomain(callLogDataObject));
		};
		if(phoneNumberData == null){
			phoneNumberData = contact.getPhoneNumberData(getSanitizedNumberWithDomain(callLogDataObject));
		};
		if(phoneNumberData != null){
			update = updateNumberTypeByContactIDAndNumber(phoneNumberData.getSubTypeString(), 
					contact.getId(), callLogDataObject.getNumber());
		}
		
		return update;
	}
	
	@Override
	public int updateGenband(List<GenbandContactDataObject> friends,
			CommLogDataObject callLogDataObject) {
		int update = 0;
		ArrayList<String> numberFormatList = new ArrayList<String>();
		// Spellings are tried in this order, raw first; the first one that changes at least one
		// row wins.
		numberFormatList.add(callLogDataObject.getNumber());
		numberFormatList.add(getSanitizedNumberWithDomain(callLogDataObject));
		numberFormatList.add(getSanitizedNumberWithoutDomain(callLogDataObject));
		numberFormatList.add(getNumberWithDomain(callLogDataObject));
		numberFormatList.add(getNumberWithoutDomain(callLogDataObject));
		
		// Only a first friend with id -1 or below is handled; otherwise nothing is written and 0
		// is returned. Element 0 is read, so friends must not be empty.
		if(friends.get(0).getId() <=-1){
			// An entry with contact id -1 is not linked yet, so its name is written by number
			// alone and the id -3 is set once a spelling matched. An already linked entry is
			// relinked to -3 only where both number and current name match the friend.
			if(callLogDataObject.getContactId() == -1){
				for(String correctNumber : numberFormatList){
					update = updateCallLogNameByPhoneNumber(friends.get(0).getDisplayName(),
					        correctNumber);
					if(update > 0){
						// From here the returned count is the id update's row count, not the name
						// update's.
						update = updateContactIdByPhoneNumber(correctNumber, -3);
						updatePhoneTypeForGenbandFriend(friends, callLogDataObject, correctNumber);
						break;
					}
				}
			}
			else{
				for(String correctNumber : numberFormatList){
					update = updateContactIdByPhoneNumberAndName(friends.get(0).getDisplayName(), 
					        correctNumber, -3);
					if(update > 0){
					    updateCallLogNameByPhoneNumber(friends.get(0).getDisplayName(),correctNumber);
					    updatePhoneTypeForGenbandFriend(friends, callLogDataObject, correctNumber);
						break;
					}
				}
			}
			
			Log.d(TAG,"update: " + update);
		}
		return update;
	}
	
	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> xmppBuddies, CommLogDataObject callLogDataObject) {
		int update = 0;
        // Each round writes the name, then the -5 id by number and that just-written name, then
        // the phone type, and sums their row counts. Another spelling is tried only while the sum
        // is 0, in the order raw, sanitized with domain, sanitized without, without domain, with
        // domain. Only the first buddy is used.
        update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(),
                                                             callLogDataObject.getNumber());
        update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(), 
                                                      callLogDataObject.getNumber(), 
                                                      -5L);
        update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0), callLogDataObject,
                callLogDataObject.getNumber());
        
        if(update == 0){
            update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(), 
                    getSanitizedNumberWithDomain(callLogDataObject));                      
            update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(), 
                    getSanitizedNumberWithDomain(callLogDataObject), 
                    -5L);
            update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0), callLogDataObject,
                    getSanitizedNumberWithDomain(callLogDataObject));
            
            
        }
        if (update == 0){
            update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(), 
                    getSanitizedNumberWithoutDomain(callLogDataObject));                      
            update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(), 
                    getSanitizedNumberWithoutDomain(callLogDataObject), 
                    -5L);
            update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0), callLogDataObject,
                    getSanitizedNumberWithoutDomain(callLogDataObject));
        }
        if (update == 0){
            update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(), 
                    getNumberWithoutDomain(callLogDataObject));                      
            update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(), 
                    getNumberWithoutDomain(callLogDataObject), 
                    -5L);
            update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0), callLogDataObject,
                    getNumberWithoutDomain(callLogDataObject));
        }
        if (update == 0){
            update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(), 
                    getNumberWithDomain(callLogDataObject));                      
            update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(), 
                    getNumberWithDomain(callLogDataObject), 
                    -5L);
            update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0), callLogDataObject,
                    getNumberWithDomain(callLogDataObject));
        }
		Log.d(TAG,"update: " + update);
		return update;
	}

	private int updatePhoneTypeForXMPPFriend(XmppBuddy xmppBuddy, 
            CommLogDataObject callLogDataObject, String number){
	    int update = 0;
	    // Needs an exact string match between a vCard phone number and the given spelling. A buddy
	    // without a vCard, or with no equal entry, gives 0.
	    if(xmppBuddy.getVCard() != null){
            ArrayList<VCard.PhoneNumberType> phoneList = xmppBuddy.getVCard().getPhoneList();
            
            for (VCard.PhoneNumberType phoneNumberType : phoneList) {
                if(phoneNumberType.number.equals(number)){
                    update = updateNumberTypeByNumberAndName(
                            phoneNumberType.phoneType.name(),
                            number, 
                            xmppBuddy.getDisplayName());
                    break;
                }
            }
        }
	    return update;
	}
	
	private int updatePhoneTypeForGenbandFriend(List<GenbandContactDataObject> friends, 
			CommLogDataObject callLogDataObject, String number){
		int update = 0;
		// Returns 0 unless genband is enabled. The type comes from the first friend and is written
		// to rows with this number and that friend's display name.
		if(mController.getSettingsCtrl().getEvents().genbandEnabled()){
				IGenbandContactCtrlEvents genbandCtrl = mController.
				getGenbandContactCtrl().getEvents();

		    String phoneTypeForNumber = genbandCtrl.getPhoneTypeForGenbandFriend(number, friends.get(0));
		    update = updateNumberTypeByNumberAndName(
		            phoneTypeForNumber,
		            number, 
		            friends.get(0).getDisplayName());
		}
		return update;
	}
	
	private String sanitizeNumber(String number){
		String res = "";
		// Drops every '+', space and '-' by copying the other characters one at a time, so +44
		// 20-7 gives 44207. A number without any of them is returned unchanged.
		if (number.indexOf("+") >= 0 || number.indexOf(" ")>= 0 || number.indexOf("-")>= 0)
		{
		  for (int i=0; i<number.length(); i++)
		  {
		     if (number.substring(i,i+1).compareTo("+") != 0)
		     {
		        if (number.substring(i,i+1).compareTo(" ") != 0)
		        {
		           if (number.substring(i,i+1).compareTo("-") != 0)
		           {
		        	   res = res.concat(number.substring(i,i+1));
		           }
		        }
		     }
		  }
		}
		else {
			res = number;
		}
		return res;
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		// Only LoggedIn is acted on. The previous owner is kept, the current username is read, and
		// the cursor is rebuilt only when the two differ under TextUtils.equals. A first login
		// with a non-null username therefore refreshes, while logging in again as the same user
		// does not.
		if(loginState == EProvisioningLoginState.LoggedIn){
			String s = (mOwner != null) ? new String(mOwner) : null;
			mOwner = mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername);
			if (!TextUtils.equals(s, mOwner)) {
				refreshCallList();
			}
		}			
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
	}

	@Override
	public void setPositionForScreen(int position) {
		mPosition = position;
	}
	
	@Override
	public int getPositionForScreen(){
		return mPosition;
	}
	
	@Override
	public CommLogDataObject getCommLogDataObject() {
		return mCallLogItem;
	}
	
	@Override
	public void setCommLogDataObject(CommLogDataObject callLogItem) {
		mCallLogItem = callLogItem;
	}
}
