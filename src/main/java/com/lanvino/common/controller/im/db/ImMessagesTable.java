package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One row a message. Incoming is the EInstantMessageType ordinal; Read, Pending and Delivery are 0 or 1.
 */
public class ImMessagesTable {

    /**
     * ConversationId holds an ImConversations Id by value only; IF NOT EXISTS lets onUpgrade run
     * the same statement again.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS ImMessages (Id INTEGER PRIMARY KEY AUTOINCREMENT, ConversationId INTEGER, Incoming INTEGER, Read INTEGER, Time INTEGER, Message TEXT, SyncUid INTEGER, Pending INTEGER, Delivery INTEGER, ExternalId TEXT)";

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
