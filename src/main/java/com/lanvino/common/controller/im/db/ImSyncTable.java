package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The IMAP sync state of IM, one row an account (by the numeric part of its id): the next UID to
 * fetch and the UIDVALIDITY of the folder it belongs to. Made only with the IMAP sync feature.
 */
public class ImSyncTable {

    /**
     * AccountId is UNIQUE, so each account has at most one row.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS ImSync (Id INTEGER PRIMARY KEY AUTOINCREMENT, AccountId INTEGER UNIQUE, NextSyncUid INTEGER, ValidUid INTEGER)";

    public static void onCreate(SQLiteDatabase db, boolean featureImapSync)
    {
        // Without the feature no table is made here; onUpgrade makes it whatever the feature.
        if (featureImapSync)
            db.execSQL(CREATE);
    }

    /**
     * The schema has one version so far; an upgrade only makes sure the table exists.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL(CREATE);
    }
}
