/*
 * Keeps per-contact softphone numbers and extension records (number, domain, account id) in a
 * local SQLite file with two tables, which the nested helper creates the first time the file is
 * opened. The constructor calls open() at once, so every insert, query and delete goes through the
 * one shared writable handle; once close() runs, later calls hit a closed database until open() is
 * called again. Softphone reads wrap each row in a ContactDataPhoneNumberPair, and extension
 * lookups read only the first row that matches the contact. getUserIdsWithSoftphones merges the
 * contact ids from both tables into one comma-separated string.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

public class ContactsDB {
	private static final String DB_NAME = "Contacts.db";
	/**
	 * Raising this number makes the helper run onUpgrade, which only logs, so existing tables keep
	 * their current schema.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Softphones allows many rows per contact; nothing in the insert path stops the same number
	 * being stored twice.
	 */
	private static final String DB_TABLE_SOFTPHONE = "Softphones";
	private static final String KEY_SOFTPHONE_ID = "_id";
	private static final String KEY_SOFTPHONE_CONTACT_ID = "contact_id";
	private static final String KEY_SOFTPHONE_NUMBER = "softphone_number";
	
	/**
	 * Extensions is read as one record per contact: lookups take the first matching row and
	 * insertExtension updates rather than inserts once a number is stored.
	 */
	private static final String DB_TABLE_EXTENSION = "Extensions";
	private static final String KEY_EXTENSION_ID = "_id";
	private static final String KEY_EXTENSION_CONTACT_ID = "contact_id";
	private static final String KEY_EXTENSION_NUMBER = "extension_number";
	private static final String KEY_EXTENSION_DOMAIN = "extension_domain";
	private static final String KEY_EXTENSION_ACCOUNT_ID = "account_id";

    private Context mContext;
    /**
     * Set by open() and used by every data method; it stays null if the constructor's open()
     * throws.
     */
    private SQLiteDatabase mSQLiteDatabase;
    private ContactsDatabaseHelper mDatabaseHelper;

    public ContactsDB(Context aContext) {
    	mContext = aContext;
        open();
    }

    /**
     * Each call builds a new helper; getWritableDatabase creates the file and runs onCreate when
     * it does not yet exist, and raises SQLException when the database cannot be opened. Returns
     * this so the call can be chained.
     */
    public ContactsDB open() throws SQLException {
    	mDatabaseHelper = new ContactsDatabaseHelper(mContext);
    	mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        return this;
    }

    /**
     * The null and isOpen checks make repeated calls harmless; only the database handle is closed,
     * not the helper.
     */
    public void close() {
    	if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
    		mSQLiteDatabase.close();
    	}
    }

    //--------- SOFTPHONE METHODS -----------
    
    public int insertSoftphone(int aContactId, String aSoftphone) {
    	ContentValues loContentValues = new ContentValues();
    	loContentValues.put(KEY_SOFTPHONE_CONTACT_ID, aContactId);
    	loContentValues.put(KEY_SOFTPHONE_NUMBER, aSoftphone);
    	return (int) mSQLiteDatabase.insert(DB_TABLE_SOFTPHONE, null, loContentValues);
    }

    public ArrayList<ContactDataPhoneNumberPair> getAllSoftphones() {
        String[] loColumns = {
                KEY_SOFTPHONE_ID,
                KEY_SOFTPHONE_CONTACT_ID,
        		KEY_SOFTPHONE_NUMBER,
        		};
        
        ArrayList<ContactDataPhoneNumberPair> ret = new ArrayList<ContactDataPhoneNumberPair>();
        Cursor loCursor = null;

        try {
        	// No selection and no ordering, so every row comes back, duplicates included, unlike
        	// getAllSoftphonesForUser.
        	loCursor = mSQLiteDatabase.query(DB_TABLE_SOFTPHONE, loColumns, null, null, null, null, null);
        	if (loCursor != null) {
        		int crid = loCursor.getColumnIndex(KEY_SOFTPHONE_ID);
    		    int ccid = loCursor.getColumnIndex(KEY_SOFTPHONE_CONTACT_ID);
                int cnumber = loCursor.getColumnIndex(KEY_SOFTPHONE_NUMBER);
                while(loCursor.moveToNext()) {
                	ContactData cd = new ContactData(loCursor.getInt(ccid), -1, null);
                	// The phone number id is the negated row id, so a row with _id 7 yields -7 and
                	// every local entry gets a negative id.
                	PhoneNumber pn = new PhoneNumber( PhoneNumber.EPhoneNumberType.ePhoneNumber,
                                                -999,
                                                loCursor.getString(cnumber),
                                                false, null,
                                                0 - loCursor.getLong(crid)); // set to local id reverse
                	ret.add(new ContactDataPhoneNumberPair(cd, pn));
                }
            } 
        } finally {
        	if (loCursor != null) {
        		loCursor.close();
            }
        }
        return ret; 
    }
    
    public ArrayList<ContactDataPhoneNumberPair> getAllSoftphonesForUser(int aContactId) {
    	ArrayList<ContactDataPhoneNumberPair> loReturnValue = new ArrayList<ContactDataPhoneNumberPair>();
		String[] loColumns = {
                KEY_SOFTPHONE_ID, 
                KEY_SOFTPHONE_CONTACT_ID,
    		    KEY_SOFTPHONE_NUMBER,
    		    };

		String lsWhere = String.format("%s = ?", KEY_SOFTPHONE_CONTACT_ID);
		String[] loParams = {String.valueOf(aContactId)};
		Cursor loCursor = null;
		try {
			// Ordering by number puts equal numbers next to each other, which the duplicate check
			// below depends on.
			loCursor = mSQLiteDatabase.query(DB_TABLE_SOFTPHONE, loColumns,
                lsWhere, loParams, null, null, KEY_SOFTPHONE_NUMBER);
			if (loCursor != null) {
				int crid = loCursor.getColumnIndex(KEY_SOFTPHONE_ID);
				int ccid = loCursor.getColumnIndex(KEY_SOFTPHONE_CONTACT_ID);
				int cnumber = loCursor.getColumnIndex(KEY_SOFTPHONE_NUMBER);

                // remove duplicates: rows are ordered by number, so skip repeats of the previous one
                String prevNum = "";

                while(loCursor.moveToNext()) {
                    String number = loCursor.getString(cnumber);
                    // Rows with a null number are dropped. For stored numbers "100", "100", "200"
                    // the result has two pairs, and the "100" pair carries the id of whichever of
                    // its rows the cursor returned first.
                    if(number != null && !number.equals(prevNum)) {
                        prevNum = number;

                        ContactData cd = new ContactData(loCursor.getInt(ccid), -1, null);
                        PhoneNumber pn = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber,
                                -999, number,
                                false, null,
                                0 - loCursor.getLong(crid)); // set to local id reverse
                        loReturnValue.add(new ContactDataPhoneNumberPair(cd, pn));
                    }
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return loReturnValue;
    }
    
    /**
     * Removes every softphone row for the contact and returns true only if at least one row was
     * deleted, so a contact with no rows gives false.
     */
    public boolean deleteAllSoftphonesForUser(int aContactId) {
    	String lsQuery = String.format("%s = ?", KEY_SOFTPHONE_CONTACT_ID);
        int liReturnRows = mSQLiteDatabase.delete(DB_TABLE_SOFTPHONE, lsQuery, new String[] { String.valueOf(aContactId) });
        return (liReturnRows > 0 ? true : false);
    }
    
    /**
     * Two passes, each ordered by contact id so that equal ids are adjacent. The softphone pass
     * appends each distinct id and records it in loUserIds. The extension pass appends only ids
     * that are not already recorded. With softphone contacts 3 and 5 and extension contacts 5 and
     * 8, the result is "3,5,8".
     */
    public String getUserIdsWithSoftphones() {
        ArrayList<Integer> loUserIds = new ArrayList<Integer>();
        StringBuilder stringBuilder = new StringBuilder();
        int preCid = -1;
        
        String[] loColumns = {
            KEY_SOFTPHONE_CONTACT_ID,
    	};

        Cursor loCursor = null;

        try {
        	loCursor = mSQLiteDatabase.query(DB_TABLE_SOFTPHONE, loColumns, null, null, null, null, KEY_SOFTPHONE_CONTACT_ID);
        	if (loCursor != null) {
        		int liColumnIndex = loCursor.getColumnIndex(KEY_SOFTPHONE_CONTACT_ID);
                while(loCursor.moveToNext()) {
                	int liContactId = loCursor.getInt(liColumnIndex);
                	// Comparing only with the previous id works because the query sorts by contact
                	// id, so each contact id is appended once.
                	if (liContactId != preCid) {
                		preCid = liContactId;
                		stringBuilder.append(liContactId);
                		stringBuilder.append(",");
                		loUserIds.add(liContactId);
                	}
                }
            } 
        } finally {
        	if (loCursor != null) {
        		loCursor.close();
            }
        }
        
        String[] loColumnsExtensions = {
                KEY_EXTENSION_CONTACT_ID,
        };

        try {
        	loCursor = mSQLiteDatabase.query(DB_TABLE_EXTENSION, loColumnsExtensions, null, null, null, null, KEY_EXTENSION_CONTACT_ID);
        	if (loCursor != null) {
        		int liColumnIndex = loCursor.getColumnIndex(KEY_EXTENSION_CONTACT_ID);
                while(loCursor.moveToNext()) {
                	int liContactId = loCursor.getInt(liColumnIndex);
                	// preCid still holds the last softphone id when this pass starts; an extension
                	// id equal to it is skipped, which matches the loUserIds check since that id
                	// is already listed.
                	if (liContactId != preCid) {
                		if (!loUserIds.contains(liContactId)) {
                    		stringBuilder.append(liContactId);
                    		stringBuilder.append(",");
                		}
                		preCid = liContactId;
                	}
                }
            } 
        } finally {
        	if (loCursor != null) {
        		loCursor.close();
            }
        }

        String groupInStatement = "";
        if (stringBuilder.length() > 0) {
        	// Drops the trailing comma; when neither table has rows the method returns an empty
        	// string.
        	groupInStatement = stringBuilder.substring(0, stringBuilder.length() - 1);
        }

        return groupInStatement;
    }
    
    
    //--------- EXTENSION METHODS -----------
    
    public synchronized ArrayList<Integer> getAllContactsWithExtensions() {
    	ArrayList<Integer> loReturnValue = new ArrayList<Integer>();
		String[] loColumns = {
				KEY_EXTENSION_CONTACT_ID };
		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(DB_TABLE_EXTENSION, loColumns, null,
				null, null, null, KEY_EXTENSION_CONTACT_ID);
			if (loCursor != null) {
				int liColumnIndex = loCursor.getColumnIndex(KEY_EXTENSION_CONTACT_ID);
                int preCid = -1;
				while(loCursor.moveToNext()) {
					int liContactId = loCursor.getInt(liColumnIndex);
					if (preCid != liContactId) {
						preCid = liContactId;
						loReturnValue.add(liContactId);
					}
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return loReturnValue;
    }
    
    public boolean insertExtension(int aContactId, String aExtension, String aDomain, String aAccountId) {
    	boolean lbReturnValue = false;
    	ContentValues loContentValues = new ContentValues();
    	loContentValues.put(KEY_EXTENSION_CONTACT_ID, aContactId);
    	loContentValues.put(KEY_EXTENSION_NUMBER, aExtension);
    	loContentValues.put(KEY_EXTENSION_DOMAIN, aDomain);
    	loContentValues.put(KEY_EXTENSION_ACCOUNT_ID, aAccountId);
    	
    	// The choice between insert and update rests on the stored extension number.
    	// getExtensionForUser gives null both when no row exists and when the row's number column
    	// is null, and TextUtils.isEmpty also treats "" as empty; in any of these cases a new row
    	// is inserted.
    	String lsExtension = getExtensionForUser(aContactId);
		int liTmp = 0;
    	if (TextUtils.isEmpty(lsExtension)) {
    		liTmp = (int) mSQLiteDatabase.insert(DB_TABLE_EXTENSION, null, loContentValues);
    	} else {
			String lsWhere = String.format("%s = ?", KEY_EXTENSION_CONTACT_ID);
			String[] loParams = {String.valueOf(aContactId)};
    		// Rewrites all four columns on every row for this contact and yields the number of
    		// rows changed.
    		liTmp = mSQLiteDatabase.update(DB_TABLE_EXTENSION, loContentValues, lsWhere, loParams);
    	}
		// True when the insert returned a row id (not -1) or when the update changed at least one
		// row.
		lbReturnValue = liTmp > 0 ? true : false;
    	return lbReturnValue;
    }

    /**
     * With no ordering, which row comes first when a contact has several is not fixed by the
     * query; null is returned when the contact has no row.
     */
    public String getExtensionForUser(int aContactId) {
		String lsReturnValue = null;
		String[] loColumns = {
				KEY_EXTENSION_NUMBER };

		String lsWhere = String.format("%s = ?", KEY_EXTENSION_CONTACT_ID);
		String[] loParams = {String.valueOf(aContactId)};
		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(DB_TABLE_EXTENSION, loColumns,
                lsWhere, loParams, null, null, null);
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					int liColumnIndex = loCursor.getColumnIndex(KEY_EXTENSION_NUMBER);
					lsReturnValue = loCursor.getString(liColumnIndex);
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}
		return lsReturnValue;
    }
    
    /**
     * Same lookup as getExtensionForUser but reads the domain column; null when the contact has no
     * row.
     */
    public String getDomainForUser(int aContactId) {
		String lsReturnValue = null;
		String[] loColumns = {
				KEY_EXTENSION_DOMAIN };

		String lsWhere = String.format("%s = ?", KEY_EXTENSION_CONTACT_ID);
		String[] loParams = {String.valueOf(aContactId)};
		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(DB_TABLE_EXTENSION, loColumns,
                lsWhere, loParams, null, null, null);
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					int liColumnIndex = loCursor.getColumnIndex(KEY_EXTENSION_DOMAIN);
					lsReturnValue = loCursor.getString(liColumnIndex);
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}
		return lsReturnValue;
    }

    public String getExtensionWithDomainForUser(int aContactId) {
		String lsReturnValue = null;
		String[] loColumns = {
                KEY_EXTENSION_NUMBER,
                KEY_EXTENSION_DOMAIN};

		String lsWhere = String.format("%s = ?", KEY_EXTENSION_CONTACT_ID);
		String[] loParams = {String.valueOf(aContactId)};
		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(DB_TABLE_EXTENSION, loColumns,
                    lsWhere, loParams, null, null, null);
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					int liColumnIndexExtension = loCursor.getColumnIndex(KEY_EXTENSION_NUMBER);
                    int liColumnIndexDomain = loCursor.getColumnIndex(KEY_EXTENSION_DOMAIN);
                    String lsExtension = loCursor.getString(liColumnIndexExtension);
                    String lsDomain = loCursor.getString(liColumnIndexDomain);
                    // String.format writes a null part as "null", so extension "101" with a null
                    // domain gives "101@null"; only a missing row yields null.
                    lsReturnValue = String.format("%s@%s", lsExtension, lsDomain);
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return lsReturnValue;
    }


    /**
     * Reads the account id from the first matching extension row, or null when the contact has
     * none.
     */
    public String getAccountForUser(int aContactId) {
		String lsReturnValue = null;
		String[] loColumns = {
				KEY_EXTENSION_ACCOUNT_ID };

		String lsWhere = String.format("%s = ?", KEY_EXTENSION_CONTACT_ID);
		String[] loParams = {String.valueOf(aContactId)};
		Cursor loCursor = null;
		try {
			loCursor = mSQLiteDatabase.query(DB_TABLE_EXTENSION, loColumns,
                lsWhere, loParams, null, null, null);
			if (loCursor != null) {
				if (loCursor.moveToFirst()) {
					int liColumnIndex = loCursor.getColumnIndex(KEY_EXTENSION_ACCOUNT_ID);
					lsReturnValue = loCursor.getString(liColumnIndex);
				}
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}
		return lsReturnValue;
    }

    /**
     * Deletes every extension row for the contact; true only when at least one row was removed.
     */
    public boolean deleteExtension(int aContactId) {
    	String lsQuery = String.format("%s = ?", KEY_EXTENSION_CONTACT_ID);
        int liReturnRows = mSQLiteDatabase.delete(DB_TABLE_EXTENSION, lsQuery, new String[] { String.valueOf(aContactId) });
        return liReturnRows > 0 ? true : false;
    }
    
    /**
     * Connects the file name and version to SQLiteOpenHelper, which calls onCreate or onUpgrade
     * from getWritableDatabase in open().
     */
    private static class ContactsDatabaseHelper extends SQLiteOpenHelper {
        public ContactsDatabaseHelper(Context aContext) {
            super(aContext, DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase aSQLiteDatabase) {
            Log.d("ContactsDB", "Creating database "+aSQLiteDatabase.getPath());
            String loSoftphonesCreate = "create table " + DB_TABLE_SOFTPHONE + " ("
                    + KEY_SOFTPHONE_ID + " integer primary key autoincrement,"
                    + KEY_SOFTPHONE_CONTACT_ID + " integer not null,"
                    + KEY_SOFTPHONE_NUMBER + " text"
                    + ");";
            aSQLiteDatabase.execSQL(loSoftphonesCreate);
            
            String loExtensionCreate = "create table " + DB_TABLE_EXTENSION + " ("
                    + KEY_EXTENSION_ID + " integer primary key autoincrement,"
                    + KEY_EXTENSION_CONTACT_ID + " integer not null,"
                    + KEY_EXTENSION_NUMBER + " text,"
                    + KEY_EXTENSION_DOMAIN + " text,"
                    + KEY_EXTENSION_ACCOUNT_ID + " text"
                    + ");";
            aSQLiteDatabase.execSQL(loExtensionCreate);
        }

        @Override
        public void onUpgrade(SQLiteDatabase aSQLiteDatabase, int aOldVersion, int aNewVersion) {
            Log.d("ContactsDB", "Upgrading database "+aSQLiteDatabase.getPath()+" from version:" +aOldVersion+" to version:"+aNewVersion);
        }
    }
}
