/*
 * Keeps analytics data in a local SQLite database reached through one shared helper. miscData
 * holds named string values, account holds three text counters per account id and user name, and
 * call holds one row per call with every detail kept as text. Account nicknames such as "acc_3" or
 * "3" are reduced to the numeric id before account lookups. Rows come back as AnalyticsDO maps
 * built from cursors, and insertCall creates the owning account row first when it is absent.
 */
package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.IController;

import java.util.ArrayList;

public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

    private static AnalyticsDatabaseHelper instance = null;

    /**
     * The instance is created lazily on the first call, using that caller's context, and later
     * calls ignore their argument.
     */
    public static AnalyticsDatabaseHelper getInstance(final IController _ctrl) {
        if (instance == null)
            instance = new AnalyticsDatabaseHelper(_ctrl.getContext());
        return instance;
    }

    private AnalyticsDatabaseHelper(final Context context) {
        // Sets the database file name and schema version 1, and raising the version is what makes
        // SQLiteOpenHelper call onUpgrade.
        super(context, "analytics_new.db", null, 1);
    }

    // Database creation sql statement
    private static final String[] DB_INDEXES = new String []{
            "create index if not exists idx_Misc_Name on miscData(name)"
    };

    /**
     * Runs when the database file is first created. Apart from the ids, every column is text, so
     * counters are stored as digit strings that the increment methods parse and write back. The
     * "if not exists" clauses make a repeated run harmless.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // miscData
        database.execSQL("create table if not exists miscData(id integer primary key autoincrement, name text not null, value text not null)");

        // user
        database.execSQL("create table if not exists user(userName text primary key not null)");

        // account
        database.execSQL("create table if not exists account(accountId integer not null, userName not null references user(userName), " +
                "failedRegistrations text, outgoingIms text, incomingIms text, primary key(accountId, userName))");

        //call
        database.execSQL("create table if not exists call(id integer primary key autoincrement, accountId integer references account(accountId), " +
                                "userName text references account(username), callId text, callStart text, callDuration text, incoming text, " +
                                "callSuccessful text, failedDialedCallReason text, numDigitsDialed text, callTransfer text, localConference text, " +
                                "maxConferenceParticipants text, videoConference text, audioInCodec text, audioOutCodec text, " +
                                "recordedCall text, usbDevice text, bluetoothDevice text, videoOutDevice text, videoOutCodec text, " +
                                "videoOutLayout text, videoOutWidth text, videoOutHeight text, videoInCodec text, videoInLayout text, " +
                                "videoInWidth text, videoInHeight text, oneWayAudio text, poorNetworkQualityIndicated text, " +
                                "dataNetworkType text, networkIpChange text, vqmReport text, mediaEncryption text)");

        //indexes:
        for (String index : DB_INDEXES)
            database.execSQL(index);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(AnalyticsDatabaseHelper.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    //### Basic methods:
    public String getValueFromDB(String table, String columnName, String selection, String[] selectionArgs) {
        // Reads the named column from the first matching row. No match gives an empty string,
        // while a query failure gives "error - " followed by the exception message, so a caller
        // can only tell these apart by checking that prefix.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = null;
        String retVal = null;
        String[] columns = new String[] {columnName};
        try {
            cur = db.query(table, columns, selection, selectionArgs, null, null, null);
            if (cur != null && cur.moveToFirst())
                retVal = cur.getString(cur.getColumnIndex(columnName));
            closeCursor(cur);
        } catch (Exception e) {
            Log.e(AnalyticsDatabaseHelper.class.getSimpleName(), "getValueFromDB error - table=" + table + " columnName=" + columnName + " selection=" + selection + " " + e.getMessage());
            retVal = "error - "+e.getMessage();
        }

        retVal = (retVal != null) ? retVal : ("");

        return retVal;
    }

    //### MiscData operations:
    public String getMiscDataValue(String miscName) {
        // Returns the value stored under one name in miscData, or "" for an unknown name, which
        // incMiscDataValue treats as a count of zero.
        String retVal = null;

        // do DB intogatory
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[] {"value"};
        String[] selectionArgs = new String[] {miscName};
        Cursor cur = db.query("miscData", columns, "name = ?", selectionArgs, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            retVal = cur.getString(cur.getColumnIndex("value"));
        }
        closeCursor(cur);


        retVal = (retVal != null) ? retVal : "";

        return retVal;
    }

    /**
     * Works as an upsert: it updates first and inserts only when no row matched. Because name is
     * not unique in the schema, every row that shares the name is updated.
     */
    public boolean setMiscDataValue (String key, String value) {
        boolean wasUpdateSuccess = false;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("value", value);
        String whereClause = "name = ?";
        String[] whereArgs = new String[] {key};
        int rowsAfected = -1;
        rowsAfected = db.update("miscData", values, whereClause, whereArgs);
        // Zero rows means the name is new, so the insert has to add the name column, which the
        // update values do not carry.
        if (rowsAfected == 0) {
            // need to insert values
            values = new ContentValues();
            values.put("name", key);
            values.put("value", value);
            long insertResult = db.insert("miscData", null, values);
            wasUpdateSuccess = (insertResult != -1) ? (true) : (false);
        } else{
            wasUpdateSuccess = true;
        }
        return wasUpdateSuccess;
    }

    /**
     * Increments a counter stored as text, so "4" becomes "5". A missing, empty or non-numeric
     * value restarts the count at 1.
     */
    public boolean incMiscDataValue(String key) {
        String value = getMiscDataValue(key);
        int newValueInt = 1;
        if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
            int oldValueInt = Integer.parseInt(value);
            newValueInt = oldValueInt + 1;
        }
        boolean result = setMiscDataValue(key, String.valueOf(newValueInt) );
        return result;
    }

    //### UserAccount operations:
    public ArrayList<String> getAllAccountsNicks4User(String userName) {
        // Lists a user's accounts as nicknames, so account id 3 comes back as "acc_3", which
        // getAccountId turns back into 3. An empty user name gives an empty list rather than null.
        ArrayList<String> retLst = null;
        if (TextUtils.isEmpty(userName)) {
            Log.e(AnalyticsDatabaseHelper.class.getSimpleName(), "getAllAccountsNicks4User error - userName is null or empty");
            retLst = new ArrayList<String>();
        } else {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = new String[] {"accountId"};
            String[] selectionArgs = new String[] {userName};
            Cursor cur = db.query("account", columns, "userName = ?", selectionArgs, null, null, null);
            retLst = new ArrayList<String>();
            if (cur != null && cur.moveToFirst()) {
                do {
                    String accNick = cur.getString(cur.getColumnIndex(columns[0]));
                    retLst.add("acc_"+accNick);
                } while (cur.moveToNext());
            }
            closeCursor(cur);
        }
        return retLst;
    }

    /**
     * Matches on accountId and userName. Returns null when none matches.
     */
    public AnalyticsDO getAccountDO(String accNick, String userName) {
        // The nickname is reduced to a numeric id first, and a nickname that is neither digits nor
        // "acc_"-prefixed becomes -1, which matches no row.
        int accId = getAccountId(accNick);

        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = new String[] {String.valueOf(accId), userName};
        // Passing null for the columns fetches every column of the row, but only the first
        // matching row is converted.
        Cursor cur = db.query("account", null, "accountId = ? and userName = ?", selectionArgs, null, null, null);
        AnalyticsDO accDO = getDOFromCursor(cur);
        closeCursor(cur);
        return accDO;
    }

    /**
     * Returns true both when the row is inserted and when the account and user pair already
     * exists. It returns false for an empty nickname or user name, or when the insert fails. New
     * accounts start with all three counters at 0.
     */
    public boolean insertUserAccount(String accNick, String userName) {
        boolean result = false;

        if(!printAccountError(accNick, userName, "insertUserAccount")) {
            SQLiteDatabase db = this.getWritableDatabase();
            int accId = getAccountId(accNick);
            //validate if not exists
            String[] columns = new String[]{"accountId", "userName"};
            String[] selectionArgs = new String[]{String.valueOf(accId), userName};
            Cursor cur = db.query("account", columns, "accountId = ? and userName = ?", selectionArgs, null, null, null);
            if (cur != null && cur.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("accountId", accId);
                values.put("userName", userName);
                values.put("failedRegistrations", 0);
                values.put("outgoingIms", 0);
                values.put("incomingIms", 0);
                long insertResult = db.insert("account", null, values);
                result = (insertResult > -1) ? (true) : (false);
            } else {
                // account already exist
                result = true;
            }
            closeCursor(cur);
        }
        return result;
    }
    /**
     * Writes only the counters passed as non-null, so incAccountSpecField can change one field and
     * leave the others as they are stored.
     */
    public boolean updateUserAccount(String accNick, String userName, String failedRegistrations, String outgoingIms, String incomingIms ){
        boolean result = false;

        if(!printAccountError(accNick, userName, "updateUserAccount")) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (failedRegistrations != null)
                values.put("failedRegistrations", failedRegistrations);
            if (outgoingIms != null)
                values.put("outgoingIms", outgoingIms);
            if (incomingIms != null)
                values.put("incomingIms", incomingIms);

            int accId = getAccountId(accNick);
            String[] whereArgs = new String[]{String.valueOf(accId), userName};
            int rowsAfected = db.update("account", values, "accountId = ? and userName = ?", whereArgs);
            // When no row matches, the keys are added and a new row is inserted, and any counter
            // not passed is left null rather than 0.
            if (rowsAfected == 0) {
                // need to insert values
                values.put("accountId", accId);
                values.put("userName", userName);
                long insertResult = db.insert("account", null, values);
                result = (insertResult > -1) ? (true) : (false);
            } else {
                result = true;
            }
        }
        return result;
    }
    /**
     * Deletes the account's calls before the account row, so no call rows remain for a removed
     * account. The result reflects only the account delete, and is true when at least one account
     * row was removed.
     */
    public boolean deleteUserAccount(String accNick, String userName) {
        boolean result = false;

        if(!printAccountError(accNick, userName, "deleteUserAccount")) {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] whereArgs = new String[]{String.valueOf(getAccountId(accNick)), userName};

            // delete all account calls first:
            // 1. clean DB structure
            db.delete("call", "accountId = ? and userName = ?", whereArgs);

            //2. delete account
            int rowsAfected = db.delete("account", "accountId = ? and userName = ?", whereArgs);
            result = (rowsAfected <= 0) ? (false) : (true);
        }
        return result;
    }

    public boolean incAccountFailedRegs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "failedRegistrations");
    }

    public boolean incAccountOutgoingIMs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "outgoingIms");
    }

    public boolean incAccountIncomingIMs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "incomingIms");
    }

    /**
     * Reads the account row, adds one to the chosen text counter ("2" becomes "3"), and writes it
     * back through updateUserAccount with only that field set. A missing account returns false
     * without creating one, and a non-numeric stored value restarts at 1. A field name other than
     * the three handled ones leaves the result false.
     */
    private boolean incAccountSpecField(String accNick, String userName, String fieldName) {
        boolean result = false;

        // Looked up by account id and userName, the same pair the update below matches.
        AnalyticsDO accountDO = getAccountDO(accNick, userName);
        if (accountDO == null) {
            result = false;
        } else {
            String valueStr = accountDO.getValue(fieldName);
            int valueInt = 1;
            if (!TextUtils.isEmpty(valueStr) && TextUtils.isDigitsOnly(valueStr)) {
                valueInt = Integer.parseInt(valueStr);
                valueInt++;
            }
            valueStr = String.valueOf(valueInt);
            if (TextUtils.equals(fieldName, "failedRegistrations")) {
                result = updateUserAccount(accNick, userName, valueStr, null, null);
            } else if (TextUtils.equals(fieldName, "outgoingIms")) {
                result = updateUserAccount(accNick, userName, null, valueStr, null);
            } else if (TextUtils.equals(fieldName, "incomingIms")) {
                result = updateUserAccount(accNick, userName, null, null, valueStr);
            }
        }
        return result;
    }

    /**
     * Accepts a plain number ("7" gives 7) or an "acc_" nickname ("acc_7" gives 7), and anything
     * else gives -1.
     */
    private int getAccountId(String accNick) {
        int accId = -1;
        if(TextUtils.isDigitsOnly(accNick)) {
            accId = Integer.parseInt(accNick);
        } else if(accNick.startsWith("acc_")){
            accId = Integer.parseInt(accNick.substring("acc_".length()));
        }
        return accId;
    }


    //### Call operations:
    public ArrayList<AnalyticsDO> getCallsBasic4User(String userName, Integer limitCallsNo) {
        // Fetches only the id, account, user, codec and quality-report columns of a user's calls,
        // one AnalyticsDO per row. An empty user name gives an empty list.
        ArrayList<AnalyticsDO> calls = null;

        if(TextUtils.isEmpty(userName)) {
            Log.e(AnalyticsDatabaseHelper.class.getSimpleName(), "getCallsBasic4User error, userName is null/empty");
            calls = new ArrayList<AnalyticsDO>();
        } else {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectionArgs = new String[] {userName};
            String[] columns = new String [] {"id", "accountId", "userName", "videoOutCodec", "videoInCodec", "vqmReport"};
            // SQLite column names are case-insensitive, so "username" selects the userName column.
            // A null limit omits the LIMIT clause, and with no ordering given, SQLite decides
            // which calls a limit keeps.
            Cursor cur = db.query("call", columns, "username = ?", selectionArgs, null, null, null, (limitCallsNo != null) ? String.valueOf(limitCallsNo) : null);
            calls = new ArrayList<AnalyticsDO>();
            if (cur != null && cur.moveToFirst()) {
               do {
                   // The cursor is already positioned on a row, so getDOFromCursor reads that row
                   // instead of rewinding to the first.
                   AnalyticsDO callDO = getDOFromCursor(cur);
                   calls.add(callDO);
               } while (cur.moveToNext());
            }
            closeCursor(cur);
        }
        return calls;
    }
    /**
     * Returns every column of the call with this row id, or null when no call has that id.
     */
    public AnalyticsDO getCallDO(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = new String[] {id};
        Cursor cur = db.query("call", null, "id = ?", selectionArgs, null, null, null);
        AnalyticsDO CallDO = getDOFromCursor(cur);
        closeCursor(cur);
        return CallDO;
    }
    /**
     * A DO without accountId or userName writes nothing and returns false.
     */
    public boolean insertCall(AnalyticsDO callDO) {
        boolean result = false;
        if (callDO != null && !TextUtils.isEmpty(callDO.getValue("accountId")) && !TextUtils.isEmpty(callDO.getValue("userName"))) {

            String accountId = callDO.getValue("accountId");
            // Converts "acc_5" to "5" in both the local variable and the DO, so the stored call
            // row carries the numeric id that the account queries match on.
            if (accountId.startsWith("acc_")) {
                accountId = String.valueOf(getAccountId(accountId));
                callDO.setValue("accountId", accountId);
            }
            String userName = callDO.getValue("userName");

            // validate userAccount constraint
            SQLiteDatabase db = this.getWritableDatabase();
            String[] columns = new String[]{"accountId", "userName"};
            String[] selectionArgs = new String[]{accountId, userName};
            Cursor cur = db.query("account", columns, "accountId = ? and userName = ?", selectionArgs, null, null, null);
            // Creates the owning account row when it is missing, so the call always has an account
            // row for the same id and user pair.
            if (cur != null && cur.getCount() == 0) {
                //userAccount does not yet exist -> insert it
                insertUserAccount(accountId, userName);
            }
            closeCursor(cur);

            ContentValues values = new ContentValues();
            // insert DO data:
            for (String field : callDO.getFields()) {
                String value = callDO.getValue(field);
                values.put(field, value);
            }

            long insertResult = db.insert("call", null, values);
            result = (insertResult > -1) ? (true) : (false);

        } else {
            Log.e(AnalyticsDatabaseHelper.class.getSimpleName(), "insertCall error - callDO is null or no accountId or userName in callDO");
        }
        return result;
    }


    //### resets
    public void resetUserAccData (String userName) {
        // Sets the three counters to "0" on every account of the user and keeps the accounts
        // themselves. Call rows are left alone, and deleteAllUserCalls is what removes them.
        if (TextUtils.isEmpty(userName)){
            Log.e(AnalyticsDatabaseHelper.class.getSimpleName(), "resetAllUserData error - invalid userName");
            return;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        //1. reset global accounts data
        ContentValues values = new ContentValues();
        values.put("failedRegistrations", "0");
        values.put("outgoingIms", "0");
        values.put("incomingIms", "0");
        String[] whereArgs = new String[] {userName};
        db.update("account", values, "userName = ?", whereArgs);
    }

    /**
     * Deletes the user's call rows across all accounts, leaving the account rows and their
     * counters in place.
     */
    public void deleteAllUserCalls (String userName) {
        if (TextUtils.isEmpty(userName)){
            Log.e(AnalyticsDatabaseHelper.class.getSimpleName(), "deleteAllUserCalls error - invalid userName");
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        //2. remove user calls:
        String[] whereArgs = new String[] {userName};
        db.delete("call", "userName = ?", whereArgs);
    }

    /**
     * Logs and returns true when the nickname or the user name is null or empty, and the account
     * methods carry on only when it returns false.
     */
    private boolean printAccountError(String accNick, String userName, String methodName) {
        boolean isError = false;
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(accNick)) {
            Log.e(AnalyticsDatabaseHelper.class.getSimpleName(), methodName+" error, invalid userName or accNick");
            isError = true;
        }
        return isError;
    }

    //### helpers
    private AnalyticsDO getDOFromCursor (Cursor cur) {
        // Converts the cursor's current row, moving to the first row only while the cursor is
        // still unpositioned (position -1). A null or empty cursor gives null, which is why
        // getAccountDO and getCallDO return null on no match. Every column is read as a string, so
        // numeric ids come back as text.
        AnalyticsDO resultDO = null;
        if (cur != null && ((cur.getPosition() != -1) || cur.moveToFirst())) {
            resultDO = new AnalyticsDO();
            for (int i=0; i<cur.getColumnCount(); i++){
                String colName = cur.getColumnName(i);
                String colValue = cur.getString(i);
                resultDO.setValue(colName, colValue);
            }
        }
        return resultDO;
    }

    /**
     * Accepts null and already-closed cursors, so callers can close without checking first.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
