/*
 * Stores call-log rows in one SQLite table named commlogs and offers insert, query, update and
 * delete keyed by content Uris. One shared instance is created through getInstance and released
 * through destroyInstance. Every data method first matches the Uri against two patterns, the whole
 * table or one row by numeric id, and throws on anything else. Writes notify the controller's
 * content resolver, and cursors returned by query watch their Uri, so readers learn about changes.
 * New databases get their schema from onCreate; existing ones are brought forward by the
 * version-gated steps in onUpgrade.
 */
package com.lanvino.common.controller.commlog.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.CommLogConstants;
import com.lanvino.common.util.Log;

import java.util.HashMap;

public class CallLogDBHelper extends SQLiteOpenHelper {
	private static final String LOG_TAG = CallLogDBHelper.class.getCanonicalName();
	/**
	 * Shared helper: null until the first getInstance call, and null again after destroyInstance.
	 */
	private static CallLogDBHelper sInstance;
	
	/**
	 * Built on first use by getUriMatcher.
	 */
	private UriMatcher mUriMatcher = null;
	/**
	 * Built on first use by getNotesProjectionMap.
	 */
	private HashMap<String, String> mNotesProjectionMap = null;		
	
	/**
	 * Supplies the Context whose content resolver is notified by the write methods and watched by
	 * query cursors.
	 */
	private IController mCtrl;
	private CallLogDBHelper(Context context, IController ctrl) {
		// When this version is raised, SQLiteOpenHelper calls onUpgrade with the stored version
		// the next time the database is opened.
		super(context, "camm_logs_6.db", null, 14);
		mCtrl = ctrl;
	}
	
	/**
	 * Maps each column a caller may request to itself. SQLiteQueryBuilder rewrites projections
	 * through this map, so a column left out here cannot be selected through query even if the
	 * table has it.
	 */
	private HashMap<String, String> getNotesProjectionMap()
    {   
		if(mNotesProjectionMap == null)
		{
			mNotesProjectionMap = new HashMap<String, String>();
			mNotesProjectionMap.put("_id", "_id");
			mNotesProjectionMap.put("name", "name");
			mNotesProjectionMap.put("commlog_contact_id", "commlog_contact_id");
			mNotesProjectionMap.put("number", "number");
			mNotesProjectionMap.put("number_type", "number_type");
			mNotesProjectionMap.put("dtime", "dtime");
			mNotesProjectionMap.put("action", "action");
			mNotesProjectionMap.put("transfer", "transfer");
			mNotesProjectionMap.put("callstat", "callstat");
			mNotesProjectionMap.put("duration", "duration");
			mNotesProjectionMap.put("newlog", "newlog");
			mNotesProjectionMap.put("account", "account");
			mNotesProjectionMap.put("recording_file", "recording_file");
			mNotesProjectionMap.put("forwarded_to", "forwarded_to");
			mNotesProjectionMap.put("account_domain", "account_domain");
			mNotesProjectionMap.put("account_username", "account_username");
			mNotesProjectionMap.put("remote_host", "remote_host");
			mNotesProjectionMap.put("user", "user");
		}
		return mNotesProjectionMap;
    }
	
	/**
	 * The first call creates the helper with the controller's Context. Later calls ignore the
	 * controller argument and return the same instance until destroyInstance clears it.
	 */
	public static CallLogDBHelper getInstance(IController ctrl) {
		if( sInstance == null) {
			sInstance = new CallLogDBHelper(ctrl.getContext(), ctrl);
		} 
		return sInstance;
	}
	
	/**
	 * Closes the database and drops the instance, so the next getInstance builds a fresh helper.
	 */
	public static void destroyInstance() {
		if(sInstance != null) {
			sInstance.closeDB();
			sInstance = null;
		}
	}
	
	/**
	 * getReadableDatabase opens the database if it is not already open, so this may open it only
	 * to close it.
	 */
	private void closeDB() {
		SQLiteDatabase db = getReadableDatabase();
		if(db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Checks sqlite_master for a table named commlogs; query uses the result to tell a missing
	 * table apart from other SQLite errors. The cursor is closed in finally even if getCount
	 * throws.
	 */
	private boolean hasCommLogsTable(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", "commlogs"});
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The full schema at version 14, with the same 18 columns as the projection map. It has to
		// match what the onUpgrade chain produces from older versions, and a new column also
		// belongs in a new upgrade step, the projection map, insert's defaults and
		// LocalCallLogConversion.
		db.execSQL("CREATE TABLE commlogs (_id INTEGER PRIMARY KEY," + 
				"commlog_contact_id LONG," +
				"name TEXT," +
				"number TEXT," +
				"number_type TEXT, " +
				"duration INTEGER, " +
				"dtime INTEGER," +
				"action INTEGER," +
				"transfer INTEGER," +
				"callstat INTEGER," +
				"newlog INTEGER," +
				"account TEXT," +
				"recording_file TEXT, " +
				"forwarded_to TEXT, " +
				"account_domain TEXT, " +
				"account_username TEXT, " +
				"remote_host TEXT, " +
				"user TEXT" +
				");");
	}

	/**
	 * Below version 3, all rows are lost because the table is dropped and recreated. From version
	 * 3 up, each step runs when oldVersion is below its target, so every later step runs in order;
	 * for example, starting from 9, the steps for 10, 11, 12, 13 and 14 run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(LOG_TAG, "Upgrading Call Log database from version " + oldVersion + " to " + newVersion);
	         if(oldVersion < 3)
	         {
	              Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "+ newVersion + ", which will destroy all old data");
	              db.execSQL("DROP TABLE IF EXISTS commlogs;");
	              onCreate(db);
	         }
	         else{
	        	 // Upgrade procedure will be started from the oldVersion version 
	        	 if (oldVersion == 3){
		       	      Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);
			 		  // Only a database at exactly version 3 gets the account column here.
			 		  String sql = "ALTER TABLE commlogs";
			 		  sql += " ADD COLUMN account TEXT ;";
			 		  db.execSQL(sql);
	        	 }
	        	 // A database at version 3 or 4 gets transfer here. The 5-to-6 step then tries
	        	 // transfer again, and that failure is only logged.
	        	 if (oldVersion < 5){
		       	      Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);
			 		  upgradeFromVer4ToVer5(db);
	        	 }
	        	 if (oldVersion < 6){
		       	      Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to 6, which should preserve old data");
			 		  upgradeFromVer5ToVer6(db);
				      // Every later gate tests a bound above 6, so setting oldVersion here does
				      // not skip any of the remaining steps.
				      oldVersion = 6;
	        	 }
	        	 if (oldVersion < 8){
			 		  upgradeFromVer7ToVer8(db);
	        	 }
	        	 if (oldVersion < 9){
	        		 upgradeFromVer8ToVer9(db);
	        	 }
	        	 if (oldVersion < 10){
	        		 upgradeFromVer9ToVer10(db);
	        	 }
	        	 if (oldVersion < 11){
	        		 upgradeFromVer10ToVer11(db);
	        	 }
	        	 if (oldVersion < 12){
	        		 upgradeFromVer11ToVer12(db);
	        	 }
	        	 if (oldVersion < 13){
	        		 upgradeFromVer12ToVer13(db);
	        	 }
	        	 if (oldVersion < 14){
	        		 upgradeFromVer13ToVer14(db);
	        	 }
		 		 
	         }
	 }
	 private void upgradeFromVer4ToVer5(SQLiteDatabase db) {
 		 db.execSQL("ALTER TABLE commlogs ADD COLUMN transfer INTEGER;");
	 }
	 /**
	  * Each ALTER has its own try block. A column that already exists, like transfer added by the
	  * previous step, only logs a warning, and the other column is still attempted.
	  */
	 private void upgradeFromVer5ToVer6(SQLiteDatabase db) {
		 try {
 		 db.execSQL("ALTER TABLE commlogs ADD COLUMN commlog_contact_id LONG;");
		 } catch(SQLException ex)
		 {
			 Log.w(LOG_TAG, "Catched exeption sql COMMLOGS_CONTACT_ID");
		 }
		 
		 try {
	 		 db.execSQL("ALTER TABLE commlogs ADD COLUMN transfer INTEGER;");
			 } catch(SQLException ex)
			 {
				Log.w(LOG_TAG, "Catched exeption sql TRANSFER");
			 }
		 
	 }
	 
	 /**
	  * Deletes every row whose number is NULL; rows whose number is an empty string stay.
	  */
	 private void upgradeFromVer7ToVer8(SQLiteDatabase db) {
		 db.execSQL("DELETE FROM commlogs WHERE number IS NULL");
	 }
	 
	 private void upgradeFromVer8ToVer9(SQLiteDatabase db) {
		 try {
			 db.execSQL("ALTER TABLE commlogs ADD COLUMN recording_file TEXT;");
		 } catch(SQLException ex)
		 {
			 Log.w(LOG_TAG, "Catched exeption sql RECORDING_FILE");
		 }
	 }
	 
	 /**
	  * Two separate try blocks, so one column that already exists does not stop the other from
	  * being added.
	  */
	 private void upgradeFromVer9ToVer10(SQLiteDatabase db) {
		 try{
			 db.execSQL("ALTER TABLE commlogs ADD COLUMN forwarded_to TEXT;");
		 } catch( SQLException ex){
			 Log.w(LOG_TAG, "Catched exeption sql FORWARDED_TO");
		 }
		 try{
			 db.execSQL("ALTER TABLE commlogs ADD COLUMN account_domain TEXT;");
		 } catch( SQLException ex){
			 Log.w(LOG_TAG, "Catched exeption sql ACCOUNT_DOMAIN");
		 }
		 
	 }

	 private void upgradeFromVer10ToVer11(SQLiteDatabase db) {
		 try{
			 db.execSQL("ALTER TABLE commlogs ADD COLUMN account_username TEXT;");
		 } catch( SQLException ex){
			 Log.w(LOG_TAG, "Catched exeption sql ACCOUNT_USERNAME");
		 }
	 }
	 
	 private void upgradeFromVer11ToVer12(SQLiteDatabase db) {
		 try{
			 db.execSQL("ALTER TABLE commlogs ADD COLUMN remote_host TEXT;");
		 } catch( SQLException ex){
			 Log.w(LOG_TAG, "Catched exeption sql REMOTE_ACCOUNT_HOST");
		 }
	 }
	 
	 /**
	  * Adds remote_host again, the same column as the 11-to-12 step; when it is already present,
	  * SQLite rejects the ALTER and only a warning is logged.
	  */
	 private void upgradeFromVer12ToVer13(SQLiteDatabase db) {
		 try{
			 db.execSQL("ALTER TABLE commlogs ADD COLUMN remote_host TEXT;");
		 } catch( SQLException ex){
			 Log.w(LOG_TAG, "add column remote_host, already exists");
		 }		 
	 }
	 private void upgradeFromVer13ToVer14(SQLiteDatabase db){
		 try{
			 db.execSQL("ALTER TABLE commlogs ADD COLUMN user TEXT;");
		 }catch(SQLException ex){
			 Log.w(LOG_TAG, "add column user, already exists");
		 }
	 }
	 
	 /**
	  * Only the table Uri is accepted; a row Uri also throws. Missing columns are filled with
	  * defaults: empty text, 0 for numbers and 1 for newlog. For example, values holding only
	  * number "123" are stored with dtime 0, duration 0 and newlog 1. Returns the new row id, or
	  * -1 when SQLiteDatabase.insert fails.
	  */
	 public long insert(Uri uri, ContentValues initialValues) {
		 long rowID = 0;
		 ContentValues v = null;
	        // Validate the requested uri
	        if (getUriMatcher().match(uri) != 1) 
	        {
	            throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        
	        if (initialValues != null) {
	            // Works on a copy, so the caller's ContentValues are not changed by the defaults
	            // below.
	            v = new ContentValues(initialValues);
	        } else {
	            v = new ContentValues();
	        }
	        
	        if (v.containsKey("account") == false) {
	            v.put("account", "");
	        }
	        
	        if (v.containsKey("commlog_contact_id") == false) {
	            v.put("commlog_contact_id", 0);
	        }
	        
	        if (v.containsKey("name") == false) {
	            v.put("name", "");
	        }
	        
	        if (v.containsKey("number") == false) {
	            v.put("number", "");
	        }
	        
	        if (v.containsKey("number_type") == false) {
	            v.put("number_type", "");
	        }
	        
	        if (v.containsKey("callstat") == false) {
	            v.put("callstat", 0);
	        }
	        if (v.containsKey("dtime") == false) {
	            v.put("dtime", 0);
	        }
	        if (v.containsKey("action") == false) {
	            v.put("action", 0);
	        }
	        if (v.containsKey("transfer") == false) {
	            v.put("transfer", 0);
	        }
	        
	        if (v.containsKey("duration") == false) {
	            v.put("duration", 0);
	        }

	        if (v.containsKey("newlog") == false) {
	            v.put("newlog", 1);
	        }
	        if (v.containsKey("recording_file") == false) {
	            v.put("recording_file", "");
	        }
	        if (v.containsKey("forwarded_to") == false) {
	            v.put("forwarded_to", "");
	        }
	        if (v.containsKey("account_domain") == false) {
	            v.put("account_domain", "");
	        }

	        
	        if (v.containsKey("account_username") == false) {
	            v.put("account_username", "");
	        }
	        if (v.containsKey("remote_host") == false) {
	            v.put("remote_host", "");
	        }
	        if (v.containsKey("user") == false) {
	            v.put("user", "");
	        }
	        

	        SQLiteDatabase db = getWritableDatabase();
			// "name" is the null-column hack; with the defaults filled in, the values are never
			// empty.
			rowID = db.insert("commlogs", "name", v);
	        // Only a successful insert notifies, and it does so on the Uri of the new row built
	        // from its id.
	        if (rowID > 0) {
	            Uri novUri = ContentUris.withAppendedId(CallLogColumns.getContentUri(), rowID);
	            mCtrl.getContext().getContentResolver().notifyChange(novUri, null); 
	        } 
	        return rowID;
	 }

	    
	    /**
	     * Serves both the whole table and a single row. The row id comes from the second path
	     * segment, which the '#' pattern only matches when it is numeric.
	     */
	    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	    {
	        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        String finalSortOrder = null;
	        qb.setTables("commlogs");
	        

	        switch (getUriMatcher().match(uri)) 
	        {
	            case 1:
	                // Restricts the selectable columns to those listed in getNotesProjectionMap.
	                qb.setProjectionMap(getNotesProjectionMap());
	                break;

	            case 2:
	                qb.setProjectionMap(getNotesProjectionMap());
	                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
	                break;

	            default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        
	        // If no sort order is specified use the default order (newest first)
	        if (TextUtils.isEmpty(sortOrder)) 
	        {
	            finalSortOrder = "dtime DESC";
	        } 
	        else 
	        {
	            finalSortOrder = sortOrder;
	        }

	        Cursor cur = null;
	        // Needs a writable database because the recovery path below may drop and recreate the
	        // table.
	        SQLiteDatabase db = getWritableDatabase();
			// If the query fails with a SQLite error because the table is missing, the table is
			// created and the query is run once more; any other error, or an error on that retry,
			// propagates to the caller.
			try {
				cur = qb.query(db, projection, selection, selectionArgs, null, null, finalSortOrder);
		        // Tell the cursor what URI to watch, so it knows when its source data changes
		        cur.setNotificationUri(mCtrl.getContext().getContentResolver(), uri);
			} catch(SQLiteException exc) {
				// If the table exists, the error came from something else, such as a bad
				// selection, so it is rethrown and no data is wiped.
				if (hasCommLogsTable(db)) {
					throw exc;
				}
				Log.d(LOG_TAG, "Bad table - recreating it");
				if (cur != null) {
					cur.close();
				}
				// The table is rebuilt empty with the current schema before the single retry.
				db.execSQL("DROP TABLE IF EXISTS commlogs;");
				onCreate(db);
				cur = qb.query(db, projection, selection, selectionArgs, null, null, finalSortOrder);
		        cur.setNotificationUri(mCtrl.getContext().getContentResolver(), uri);
			}

	        return cur;
	    }
		    
	    /**
	     * With the table Uri, where applies to all rows. With a row Uri it is combined with the
	     * id: for commlogs/42 and where "newlog=1", the clause becomes "_id=42 AND (newlog=1)".
	     * Either way the Uri is notified and the number of changed rows is returned.
	     */
	    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) 
	    {
	        SQLiteDatabase db = getWritableDatabase();
	        String noteId;
	        int count;
	        switch (getUriMatcher().match(uri)) 
	        {
	            case 1:
	                // This case notifies and returns on its own, so the notify after the switch
	                // runs only for a row Uri.
	                count = db.update("commlogs", values, where, whereArgs);
	                mCtrl.getContext().getContentResolver().notifyChange(uri, null); 
	                return count;

	            case 2:
	                noteId = uri.getPathSegments().get(1);
	                count = db.update("commlogs", values, "_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	                break;

	            default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        mCtrl.getContext().getContentResolver().notifyChange(uri, null); 
	        return count;
	    }
	    
	    /**
	     * Handles Uris the same way as update. With the table Uri and a null where,
	     * SQLiteDatabase.delete removes every row.
	     */
	    public int delete(Uri uri, String where, String[] whereArgs) 
	    {
	        String noteId;
	        SQLiteDatabase db = getWritableDatabase();
	        int count;
	        switch (getUriMatcher().match(uri)) 
	        {
	            case 1:
	                count = db.delete("commlogs", where, whereArgs);
	                mCtrl.getContext().getContentResolver().notifyChange(uri, null); 
	                return count;
	            case 2:
	                noteId = uri.getPathSegments().get(1);
	                count = db.delete("commlogs", "_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	                break;

	            default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        mCtrl.getContext().getContentResolver().notifyChange(uri, null); 
	        return count;
	    }
	    
	    /**
	     * Code 1 is the table path and code 2 is "commlogs/#", one numeric segment. A Uri that
	     * matches neither yields NO_MATCH, which every caller turns into IllegalArgumentException.
	     */
	    private UriMatcher getUriMatcher() {
			if (mUriMatcher == null) {
				mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);		
				mUriMatcher.addURI(CommLogConstants.getAuthority(), "commlogs", 1);
				mUriMatcher.addURI(CommLogConstants.getAuthority(), "commlogs/#", 2);
			}
			return mUriMatcher;
		}
}
