package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Name/value pairs of the IM store.
 */
public class ImMetadataTable {

    /**
     * Name is UNIQUE: a plain second insert of the same name fails; only a conflict clause such as
     * INSERT OR REPLACE overwrites it.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS ImMetadata (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT UNIQUE, Value TEXT)";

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
