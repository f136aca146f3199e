/*
 * Turns commlogs rows read through a Cursor into CommLogDataObject instances, either from the
 * cursor's current row or after moving it to a given position.
 */
package com.lanvino.common.controller.commlog.db;

import android.database.Cursor;

import com.lanvino.common.controller.commlog.CommLogDataObject;

public class LocalCallLogConversion {
	
	/**
	 * The 17 columns getDataObject reads; newlog is not among them. A query that uses this array
	 * as its projection returns a cursor getDataObject can read.
	 */
	public static String[] DesiredColumns = {
			"_id", "number", "commlog_contact_id",
			"name", "account", "number_type", 
			"dtime", "action", "callstat", 
			"transfer", "duration", "recording_file", 
			"forwarded_to", "account_domain", 
			"account_username", "remote_host", "user"
			};


	/**
	 * Returns null when moveToPosition fails, for example for position -1 or one past the last
	 * row. Otherwise the cursor is left at that position.
	 */
	public static synchronized CommLogDataObject getDataObject(Cursor cursor, int position) {
		return cursor.moveToPosition(position)? getDataObject(cursor) : null;
	}

	/**
	 * Reads the row the cursor points at, finding each column by name so that column order does
	 * not matter. dtime is read as a long, and the other numeric columns as int.
	 */
	public static CommLogDataObject getDataObject(Cursor cursor) {
		final CommLogDataObject callLog = new CommLogDataObject(
				cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getString(cursor.getColumnIndex("number")),
				cursor.getInt(cursor.getColumnIndex("commlog_contact_id")),
				cursor.getString(cursor.getColumnIndex("name")),
				cursor.getString(cursor.getColumnIndex("account")),
				cursor.getString(cursor.getColumnIndex("number_type")),					
				cursor.getLong(cursor.getColumnIndex("dtime")),
				cursor.getInt(cursor.getColumnIndex("action")),
				cursor.getInt(cursor.getColumnIndex("callstat")),
				cursor.getInt(cursor.getColumnIndex("transfer")),
				cursor.getInt(cursor.getColumnIndex("duration")),
				cursor.getString(cursor.getColumnIndex("recording_file")),
				cursor.getString(cursor.getColumnIndex("forwarded_to")),
				cursor.getString(cursor.getColumnIndex("account_domain")),
				cursor.getString(cursor.getColumnIndex("account_username")),
				cursor.getString(cursor.getColumnIndex("remote_host")),
				cursor.getString(cursor.getColumnIndex("user"))
				);
				
		return callLog;
	}
}
