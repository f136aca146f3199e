/*
 * Tests the call log database helper against Robolectric's SQLite: inserting rows, querying with a
 * filter and a default order, converting rows to data objects, deleting one row or all of them,
 * and upgrading older database files. The helper is a singleton obtained from a controller proxy
 * that answers only getContext, and it is destroyed after each test so that every test opens the
 * database afresh. The upgrade tests write an old-version file under the name the helper opens,
 * then check what the helper's upgrade leaves.
 */
package com.lanvino.common.controller.commlog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call log table: defaults, filters and order, single-row delete, conversion, upgrades. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDBHelperTest {

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		Utils.init(mContext, false);
	}

	@After
	public void tearDown() {
		CallLogDBHelper.destroyInstance();
	}

	/**
	 * A dynamic proxy answers getContext with the application and every other controller call with
	 * null; only the context is needed to open the database.
	 */
	private CallLogDBHelper helper() {
		IController ctrl = (IController) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IController.class },
				(proxy, method, args) -> method.getName().equals("getContext") ? mContext : null);
		return CallLogDBHelper.getInstance(ctrl);
	}

	/**
	 * Builds a minimal row; every other column is left to its default.
	 */
	private static ContentValues log(String number, int callstat, long dtime) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("callstat", callstat);
		v.put("dtime", dtime);
		return v;
	}

	@Test
	public void insertQueryFilterDeleteAndConvert() {
		CallLogDBHelper db = helper();
		// The first row's id is kept to address that row through an id-appended URI later.
		long first = db.insert(CallLogColumns.getContentUri(), log("100", 0, 1000));
		db.insert(CallLogColumns.getContentUri(), log("200", 2, 3000));
		db.insert(CallLogColumns.getContentUri(), log("300", 2, 2000));

		// newest first by default; the missed filter keeps callstat 2
		Cursor missed = db.query(CallLogColumns.getContentUri(), LocalCallLogConversion.DesiredColumns, "callstat=2", null, null);
		assertEquals(2, missed.getCount());
		CommLogDataObject newest = LocalCallLogConversion.getDataObject(missed, 0);
		assertEquals("200", newest.getNumber());
		assertEquals(3000, newest.getTime());
		// The account column defaults to an empty string, not null.
		assertEquals("", newest.getAccount());
		// Position 2 is past the two rows of the cursor, so the conversion gives null rather than
		// throwing.
		assertNull(LocalCallLogConversion.getDataObject(missed, 2));
		missed.close();

		// a new row counts as unseen
		Cursor one = db.query(ContentUris.withAppendedId(CallLogColumns.getContentUri(), first), new String[] { "newlog", "name" }, null, null, null);
		one.moveToFirst();
		// newlog is 1 for a fresh row and name defaults to "".
		assertEquals(1, one.getInt(0));
		assertEquals("", one.getString(1));
		one.close();

		assertEquals(1, db.delete(ContentUris.withAppendedId(CallLogColumns.getContentUri(), first), null, null));
		// The row is already gone, so the second delete by the same id affects 0 rows.
		assertEquals(0, db.delete(ContentUris.withAppendedId(CallLogColumns.getContentUri(), first), null, null));
		// Deleting on the table URI with no selection removes the two rows that remain.
		assertEquals(2, db.delete(CallLogColumns.getContentUri(), null, null));
	}

	@Test
	public void upgradeFromVersion3KeepsRowsAndAddsColumns() {
		// The file is created under the name the helper opens, so the helper upgrades this file
		// instead of creating a new one.
		SQLiteDatabase old = mContext.openOrCreateDatabase("camm_logs_6.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE commlogs (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, number_type TEXT, duration INTEGER,"
				+ " dtime INTEGER, action INTEGER, callstat INTEGER, newlog INTEGER)");
		old.execSQL("INSERT INTO commlogs (name, number, dtime, callstat) VALUES ('Ann', '555', 10, 1)");
		old.execSQL("INSERT INTO commlogs (name, number, dtime, callstat) VALUES ('Nobody', NULL, 20, 1)");
		old.setVersion(3);
		old.close();

		Cursor c = helper().query(CallLogColumns.getContentUri(), LocalCallLogConversion.DesiredColumns, null, null, null);
		assertEquals(1, c.getCount()); // rows without a number are dropped by the step to version 8
		CommLogDataObject row = LocalCallLogConversion.getDataObject(c, 0);
		assertEquals("Ann", row.getName());
		// The remote host column is added by the upgrade, and old rows have no value in it.
		assertNull(row.getRemoteHost());
		c.close();
	}

	@Test
	public void upgradeFromVersion2StartsOver() {
		SQLiteDatabase old = mContext.openOrCreateDatabase("camm_logs_6.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE commlogs (_id INTEGER PRIMARY KEY, number TEXT)");
		old.execSQL("INSERT INTO commlogs (number) VALUES ('555')");
		old.setVersion(2);
		old.close();

		Cursor c = helper().query(CallLogColumns.getContentUri(), LocalCallLogConversion.DesiredColumns, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
