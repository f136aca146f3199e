package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One row a conversation. Type is the ESessionType ordinal; for a group chat ImAddress holds the room and MUCRoom the participants.
 */
public class ImConversationsTable {

    /**
     * IF NOT EXISTS makes a second run of the statement do nothing, which onUpgrade relies on; a
     * changed column list would not reach a table that already exists.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS ImConversations (Id INTEGER PRIMARY KEY AUTOINCREMENT, Type INTEGER, ImAddress TEXT, DisplayName TEXT, ContactId INTEGER, AccountId TEXT, ModTime INTEGER, ExternalId TEXT, MUCRoom TEXT)";

    public static void onCreate(SQLiteDatabase db)
    {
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
