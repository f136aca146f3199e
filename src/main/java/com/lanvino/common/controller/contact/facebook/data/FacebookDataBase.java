/*
 * Stores data in a local SQLite file through a private SQLiteOpenHelper: one table keeps a photo
 * blob and a link per uid, and the other keeps the current user's uid. The constructor opens the
 * database at once, and every public query method first checks that the shared handle is still
 * open, calling open() again if it is not, so a call made after close() reopens the file. open()
 * builds a new helper on each attempt and retries after exceptions. Pictures go in as raw bytes
 * and come out decoded as a Bitmap.
 */
package com.lanvino.common.controller.contact.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvino.common.util.Log;

public class FacebookDataBase
{

    /*********************************************************************************************
     *                                  Private fields
     *********************************************************************************************/

    private SQLiteOpenHelper mDatabaseHelper;
    /**
     * Writable handle shared by every method; each query method tests isOpen() on it before use
     * and relies on open() to replace it.
     */
    private SQLiteDatabase   mSQLiteDatabase;
    private Context          mContext;

    /*********************************************************************************************
     *                                  Public methods
     *********************************************************************************************/

    public FacebookDataBase( Context aContext )
    {
        this.mContext = aContext;
        // Opening here means mSQLiteDatabase is already assigned when a method's guard calls
        // isOpen() on it.
        open();
    }

    public void close()
    {
        Log.d("FacebookDataBase", "close() called");
        // Both checks let close() be called more than once, or before a successful open, without
        // touching a closed or missing handle.
        if ( mSQLiteDatabase != null && mSQLiteDatabase.isOpen() )
        {
            mSQLiteDatabase.close();
        }
    }

    public boolean open() throws SQLException
    {
        Log.d("FacebookDataBase", "open() called");
        // retry opening the database, giving up after 20 failed attempts
        boolean lbPass = false;
        int liNbTry = 0;
        
        while ( !lbPass )
        {
            try
            {
                // A fresh helper is built on every attempt; getWritableDatabase() runs the
                // helper's onCreate only when the database file does not yet exist.
                mDatabaseHelper = new FacebookDataBaseHelper( mContext );
                mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
                lbPass = true;
            }
            catch ( Exception e )
            {
                Log.d("FacebookDataBase", "An error occured then trying to open the database. " + e.getMessage());
                // The counter is only consulted after a failure, so a successful attempt ends the
                // loop at once.
                liNbTry++;
                if ( liNbTry > 20 )
                {
                    lbPass = true;
                }
            }
        }
        return lbPass;
    }

    public int deleteAllPhotoData()
    {
        if ( !mSQLiteDatabase.isOpen() && !open() )
        {
            return 0;
        }
        // A null where clause removes every row of Photos; 0 is returned instead when reopening
        // fails.
        return mSQLiteDatabase.delete( "Photos", null, null );
    }

    public int insertPicture( String auid, String aLink, byte[] aByte )
    {
        int liResult = -1;
        // Because uid is the primary key of Photos, a second insert for the same uid fails and
        // SQLiteDatabase.insert returns -1; a success returns the new row id narrowed to int.
        if ( mSQLiteDatabase.isOpen() || open() )
        {
            ContentValues loContentValues = new ContentValues();
            loContentValues.put( "uid", auid );
            loContentValues.put( "link", aLink );
            loContentValues.put( "photo", aByte );
            liResult = (int) mSQLiteDatabase.insert( "Photos", null, loContentValues );
        }
        return liResult;
    }

    public Bitmap getPicture( String auid )
    {
        Bitmap loBitmap = null;
        if ( mSQLiteDatabase.isOpen() || open() )
        {
            String loColumns[] = { "uid", "link", "photo" };
            // The uid is bound through the ? placeholder rather than concatenated into the SQL,
            // and being the primary key it matches at most one row.
            String loSelection = String.format("%s = ?", "uid" );
            String[] loSelectionArgs = { auid };
            Cursor loCursor = null;
            try
            {
                loCursor = mSQLiteDatabase.query("Photos", loColumns, loSelection, loSelectionArgs, null, null,
                        "uid");

                if ( loCursor != null )
                {
                    // With no matching row the method keeps its initial null Bitmap.
                    if ( loCursor.moveToFirst() )
                    {
                        int liColumnIndex = loCursor
                                .getColumnIndex("photo");
                        byte[] aByte = loCursor.getBlob(liColumnIndex);
                        // BitmapFactory.decodeByteArray yields null when the stored bytes are not
                        // a decodable image.
                        loBitmap = BitmapFactory.decodeByteArray(aByte, 0,
                                aByte.length, null);
                    }
                }
            }
            finally
            {
                if ( loCursor != null )
                {
                    loCursor.close();
                }
            }
        }
        return loBitmap;
    }

    /**
     * Reports true as soon as UserInfo holds any row, whatever its uid.
     */
    public boolean wasFacebookUsed()
    {
        boolean lbIsFacebookUsed = false;
        if ( mSQLiteDatabase.isOpen() || open() )
        {
            String loColumns[] = { "uid", };
            Cursor loCursor = null;
            try
            {
                loCursor = mSQLiteDatabase.query("UserInfo", loColumns, null, null, null, null, null);
                if ( loCursor != null )
                {
                    if ( loCursor.moveToFirst() )
                    {
                        lbIsFacebookUsed = true;
                    }
                }
            }
            finally
            {
                if ( loCursor != null )
                {
                    loCursor.close();
                }
            }
        }
        return lbIsFacebookUsed;
    }

    public int setUser( String auid )
    {
        int liResult = -1;
        if ( mSQLiteDatabase.isOpen() || open() )
        {
            // Clearing the table before inserting keeps UserInfo at no more than one row, which is
            // what wasFacebookUsed tests for.
            mSQLiteDatabase.delete( "UserInfo", null, null );
            ContentValues loContentValues = new ContentValues();
            loContentValues.put( "uid", auid );
            liResult = (int) mSQLiteDatabase.insert( "UserInfo", null, loContentValues );
        }
        return liResult;
    }

    public void removeUser()
    {
        if ( mSQLiteDatabase.isOpen() || open() )
        {
            mSQLiteDatabase.delete( "UserInfo", null, null );
        }
    }

    /*********************************************************************************************
     *                                  Private classes
     *********************************************************************************************/

    private class FacebookDataBaseHelper extends SQLiteOpenHelper
    {
        public FacebookDataBaseHelper( Context context )
        {
            // File name "Facebook.db" at schema version 1; raising the number makes
            // SQLiteOpenHelper call onUpgrade instead of onCreate on devices that already have the
            // file.
            super( context, "Facebook.db", null, 1 );
        }

        @Override
        public void onCreate( SQLiteDatabase db )
        {
            Log.d("FacebookDataBase", "Creating database " + db.getPath());
            db.execSQL( "create table Photos (uid text primary key," + "link text not null,photo blob);" );
            db.execSQL("create table UserInfo (uid text primary key);");
        }

        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
            // Only a log line is written here, so an existing database keeps its tables unchanged
            // across a version change.
            Log.d("FacebookDataBase", "Upgrading database " + db.getPath() + " from version:" + oldVersion
                    + " to version:" + newVersion);
        }
    }

}
