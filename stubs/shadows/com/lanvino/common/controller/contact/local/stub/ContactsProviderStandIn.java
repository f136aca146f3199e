/*
 * Stand-in for the device's contacts store (the host's ContactsContract provider, authority
 * "com.android.contacts"), which Robolectric does not have. Keeps raw contacts and their data rows
 * in an in-memory SQLite database and serves the URIs and columns that the app uses: contacts,
 * contacts/#, contacts/#/photo, raw_contacts, raw_contacts/#, data, data/#, data/phones,
 * data/phones/filter/*, data/contactables, phone_lookup/*. Each raw contact is its own contact
 * (no aggregation); the contact's display name, sort keys and photo id come from its structured
 * name and photo rows, and a phone row gets its normalized number (data4) as the store does.
 * Numbers are matched by their digits, the last 7 at least. Changes notify the contacts URI.
 * install() registers it with Robolectric's ContentResolver for tests and the start.
 */
package com.lanvino.common.controller.contact.local.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;

public class ContactsProviderStandIn extends ContentProvider {

	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL = "vnd.android.cursor.item/email_v2";
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHOTO = "vnd.android.cursor.item/photo";

	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, RAW_CONTACTS = 4, RAW_CONTACT = 5,
			DATA = 6, DATA_ID = 7, PHONES = 8, PHONES_FILTER = 9, CONTACTABLES = 10, PHONE_LOOKUP = 11;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(a, "data/contactables", CONTACTABLES);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static final String DATA_VIEW = "(SELECT d.*, r.display_name, r.display_name_alt, r.sort_key, r.sort_key_alt,"
			+ " r.photo_id, r.lookup, r.custom_ringtone, r.account_name, r.account_type,"
			+ " (SELECT COUNT(*) FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHONE + "') > 0 AS has_phone_number"
			+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id)";
	private static final String CONTACTS_VIEW = "(SELECT r._id, r._id AS name_raw_contact_id, r.display_name, r.display_name_alt,"
			+ " r.sort_key, r.sort_key_alt, r.photo_id, r.lookup, r.custom_ringtone,"
			+ " (SELECT COUNT(*) FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHONE + "') > 0 AS has_phone_number"
			+ " FROM raw_contacts r)";

	private SQLiteOpenHelper mHelper;

	public static ContactsProviderStandIn install() {
		return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// With no file name the helper keeps the database in memory, so contacts last only as long
		// as this provider instance, unlike Android's contacts provider, which keeps them on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, display_name TEXT, display_name_alt TEXT, sort_key TEXT,"
						+ " sort_key_alt TEXT, photo_id INTEGER, lookup TEXT, custom_ringtone TEXT)");
				StringBuilder sql = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
						+ " is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
				for (int i = 1; i <= 14; i++) {
					sql.append(", data").append(i).append(" TEXT");
				}
				db.execSQL(sql.append(", data15 BLOB)").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, whereas Android's contacts provider answers with the MIME type
		// of the URI, such as the contact directory type.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String table;
		String where = null;
		String[] whereArgs = null;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = CONTACTS_VIEW;
			break;
		case CONTACT:
			table = CONTACTS_VIEW;
			where = "_id = ?";
			whereArgs = new String[] { uri.getPathSegments().get(1) };
			break;
		case CONTACT_PHOTO:
			table = DATA_VIEW;
			where = "raw_contact_id = ? AND mimetype = '" + PHOTO + "'";
			whereArgs = new String[] { uri.getPathSegments().get(1) };
			break;
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case RAW_CONTACT:
			table = "raw_contacts";
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case DATA:
			table = DATA_VIEW;
			break;
		case DATA_ID:
			table = DATA_VIEW;
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case PHONES:
			table = DATA_VIEW;
			where = "mimetype = '" + PHONE + "'";
			break;
		case CONTACTABLES:
			table = DATA_VIEW;
			where = "mimetype IN ('" + PHONE + "', '" + EMAIL + "')";
			break;
		case PHONES_FILTER:
			table = DATA_VIEW;
			where = "_id IN (" + matchingPhoneRows(db, uri.getLastPathSegment()) + ")";
			break;
		case PHONE_LOOKUP:
			table = "(SELECT contact_id AS _id, display_name, lookup, photo_id, custom_ringtone, data1 AS number,"
					+ " data2 AS type, data3 AS label, _id AS data_id FROM " + DATA_VIEW + ")";
			where = "data_id IN (" + matchingPhoneRows(db, uri.getLastPathSegment()) + ")";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String[] args = concat(whereArgs, selectionArgs);
		String fullWhere = where == null ? selection
				: TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
		Cursor cursor = db.query(table, projection, fullWhere, args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		Uri result;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			long rawId = db.insert("raw_contacts", "account_name", v);
			ContentValues ids = new ContentValues();
			// The contact id is the raw contact's own id, so no two raw contacts ever share one
			// contact, unlike Android's provider, which aggregates them.
			ids.put("contact_id", rawId);
			ids.put("lookup", String.valueOf(rawId));
			db.update("raw_contacts", ids, "_id = ?", new String[] { String.valueOf(rawId) });
			result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
			break;
		case DATA:
			Long raw = v.getAsLong("raw_contact_id");
			if (raw == null) {
				throw new IllegalArgumentException("raw_contact_id required");
			}
			v.put("contact_id", raw);
			if (PHONE.equals(v.getAsString("mimetype")) && !v.containsKey("data4") && v.getAsString("data1") != null) {
				// Only a leading plus and the digits are kept, so "(555) 123-4567" becomes
				// "5551234567", not the E.164 form with a country code that Android's provider
				// stores.
				v.put("data4", normalize(v.getAsString("data1")));
			}
			long dataId = db.insert("data", null, v);
			refresh(db, raw);
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String table = tableOf(uri);
		String where = whereOf(uri, selection);
		int count;
		if ("data".equals(table)) {
			ContentValues v = new ContentValues(values);
			if (v.containsKey("data1") && !v.containsKey("data4")) {
				String number = v.getAsString("data1");
				db.execSQL("UPDATE data SET data4 = ? WHERE mimetype = '" + PHONE + "'" + (where == null ? "" : " AND (" + where + ")"),
						concat(new String[] { number == null ? null : normalize(number) }, selectionArgs));
			}
			count = db.update(table, v, where, selectionArgs);
		} else {
			count = db.update(table, values, where, selectionArgs);
		}
		refreshAll(db);
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String table = tableOf(uri);
		String where = whereOf(uri, selection);
		int count;
		if ("raw_contacts".equals(table)) {
			// Raw contacts and their data rows are removed at once, whereas Android's provider
			// only marks a raw contact deleted unless a sync adapter is calling.
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
			count = db.delete(table, where, selectionArgs);
		} else {
			count = db.delete(table, where, selectionArgs);
			refreshAll(db);
		}
		notifyChange();
		return count;
	}

	private static String tableOf(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS: case CONTACT: case RAW_CONTACTS: case RAW_CONTACT:
			return "raw_contacts";
		case DATA: case DATA_ID:
			return "data";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The row of a #-URI joined to the caller's selection; the id is digits, as the matcher checks. */
	private static String whereOf(Uri uri, String selection) {
		int match = MATCHER.match(uri);
		if (match != CONTACT && match != RAW_CONTACT && match != DATA_ID) {
			return TextUtils.isEmpty(selection) ? null : selection;
		}
		String idWhere = "_id = " + Long.parseLong(uri.getLastPathSegment());
		return TextUtils.isEmpty(selection) ? idWhere : idWhere + " AND (" + selection + ")";
	}

	/** The ids of the phone rows whose number is the given one: same digits, or the same last 7 at least. */
	private static String matchingPhoneRows(SQLiteDatabase db, String number) {
		String wanted = digits(number);
		StringBuilder ids = new StringBuilder("-1");
		Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?", new String[] { PHONE });
		try {
			while (c.moveToNext()) {
				String have = digits(c.getString(1));
				int shorter = Math.min(have.length(), wanted.length());
				if (shorter > 0 && (have.equals(wanted) || (shorter >= 7 && (have.endsWith(wanted) || wanted.endsWith(have))))) {
					ids.append(',').append(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return ids.toString();
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	private static String normalize(String number) {
		return (number.trim().startsWith("+") ? "+" : "") + digits(number);
	}

	/** Sets a raw contact's display names, sort keys and photo id from its name and photo rows. */
	private static void refresh(SQLiteDatabase db, long rawId) {
		String id = String.valueOf(rawId);
		String display = null, given = null, family = null;
		Cursor c = db.rawQuery("SELECT data1, data2, data3 FROM data WHERE raw_contact_id = ? AND mimetype = ?", new String[] { id, NAME });
		try {
			if (c.moveToFirst()) {
				display = c.getString(0);
				given = c.getString(1);
				family = c.getString(2);
			}
		} finally {
			c.close();
		}
		String primary = join(given, " ", family);
		if (TextUtils.isEmpty(display)) {
			display = primary;
		}
		// The structured name falls back to email, then to phone, whereas Android's provider also
		// tries nickname and organization rows before email.
		if (TextUtils.isEmpty(display)) {
			display = firstValue(db, id, EMAIL);
		}
		if (TextUtils.isEmpty(display)) {
			display = firstValue(db, id, PHONE);
		}
		String alternative = join(family, ", ", given);
		if (TextUtils.isEmpty(alternative)) {
			alternative = display;
		}
		ContentValues v = new ContentValues();
		v.put("display_name", display);
		v.put("display_name_alt", alternative);
		// The sort keys repeat the display names, whereas Android's provider derives them per
		// locale, for example phonetic keys for some scripts.
		v.put("sort_key", display);
		v.put("sort_key_alt", alternative);
		String photoId = firstColumn(db, "SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = ?", id, PHOTO);
		v.put("photo_id", photoId == null ? null : Long.valueOf(photoId));
		db.update("raw_contacts", v, "_id = ?", new String[] { id });
	}

	private static void refreshAll(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT _id FROM raw_contacts", null);
		try {
			while (c.moveToNext()) {
				refresh(db, c.getLong(0));
			}
		} finally {
			c.close();
		}
	}

	private static String firstValue(SQLiteDatabase db, String rawId, String mimetype) {
		return firstColumn(db, "SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ?", rawId, mimetype);
	}

	private static String firstColumn(SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static String join(String a, String separator, String b) {
		if (TextUtils.isEmpty(a)) {
			return TextUtils.isEmpty(b) ? null : b;
		}
		return TextUtils.isEmpty(b) ? a : a + separator + b;
	}

	private static String[] concat(String[] a, String[] b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
	}
}
