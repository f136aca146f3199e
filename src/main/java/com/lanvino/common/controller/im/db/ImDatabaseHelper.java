/*
 * Keeps a per-owner SQLite database of IM conversations, their messages, metadata name/value pairs
 * and per-account sync counters, with one cached helper per owner held in a static map. Callers
 * create a conversation row first, which writes its row id back into the ImSession, and messages
 * are stored only once their session carries that positive id. Reads turn cursor rows back into
 * ImSession and InstantMessage objects, resolving each conversation's Account through the
 * controller and dropping rows whose account is unknown. Session and message types are stored as
 * enum ordinals, and the sync and metadata writers update first and insert only when no row
 * matched.
 */
package com.lanvino.common.controller.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * SQLiteOpenHelper at schema version 1; table creation and upgrades are delegated to
 * ImMetadataTable, ImConversationsTable, ImMessagesTable and ImSyncTable, while this class issues
 * the queries against them.
 */
public class ImDatabaseHelper extends SQLiteOpenHelper
{
    private final static String TAG = "ImDatabaseHelper";

    private String mOwner = null;

    private IController mCtrl;

    /**
     * Read once in the constructor; it is passed to ImSyncTable when tables are created and
     * decides whether onUpgrade touches the sync table at all.
     */
    private boolean mFeatureImapSync = false;

    /**
     * One helper per owner string; the null key holds the default instance used by the
     * one-argument getInstance and destroyInstance, and entries stay until destroyInstance removes
     * them.
     */
    private static HashMap<String, ImDatabaseHelper> sInstances = new HashMap<String, ImDatabaseHelper>();

    private ImDatabaseHelper(Context context, IController ctrl, String owner)
    {
        // Version 1 is fixed here; raising it is what makes SQLiteOpenHelper call onUpgrade on
        // files that already exist.
        super(context, getDbName(owner), null, 1);
        mCtrl = ctrl;
        mOwner = owner;

        // Must be set before the database is first opened, since onCreate and onUpgrade run lazily
        // on the first getReadableDatabase or getWritableDatabase call and read this flag.
        mFeatureImapSync = mCtrl.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync);
    }

    public static ImDatabaseHelper getInstance(IController ctrl)
    {
        return getInstance(ctrl, null);
    }

    /**
     * Returns the cached helper for owner or builds one; on a cache hit the passed ctrl is
     * ignored, so the controller given first stays bound to that owner.
     */
    public static ImDatabaseHelper getInstance(IController ctrl, String owner)
    {
        ImDatabaseHelper db = sInstances.get(owner);
        if (db == null)
        {
            db = new ImDatabaseHelper(ctrl.getContext(), ctrl, owner);
            sInstances.put(owner, db);
        }
        return db;
    }

    public static void destroyInstance()
    {
        destroyInstance(null);
    }

    /**
     * Closes the owner's database and drops it from the cache, so a later getInstance builds a
     * fresh helper; an owner with no cached helper is left as is.
     */
    public static void destroyInstance(String owner)
    {
        ImDatabaseHelper db = sInstances.get(owner);
        if(db != null)
        {
            db.closeDB();
            sInstances.remove(owner);
        }
    }

    private static String getDbName(String owner)
    {
        // A null or empty owner gives the template text itself as the file name, while an owner
        // such as bob gives IM{bob}.db, so each named owner has its own file.
        return TextUtils.isEmpty(owner) ? "IM{%s}.db" : String.format("IM{%s}.db", owner);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Creates every table on first open of a new file; ImSync receives the feature flag so its
        // creation can depend on it.
        ImMetadataTable.onCreate(db);
        ImConversationsTable.onCreate(db);
        ImMessagesTable.onCreate(db);
        ImSyncTable.onCreate(db, mFeatureImapSync);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);

        ImMetadataTable.onUpgrade(db, oldVersion, newVersion);
        ImConversationsTable.onUpgrade(db, oldVersion, newVersion);
        ImMessagesTable.onUpgrade(db, oldVersion, newVersion);
        // Without the feature the sync table is left alone, in line with onCreate, where the same
        // flag was passed to ImSyncTable.
        if (mFeatureImapSync) {
            ImSyncTable.onUpgrade(db, oldVersion, newVersion);
        }
    }

    private void closeDB()
    {
        // getReadableDatabase returns the helper's shared connection, so closing it here closes
        // the handle that every method of this helper uses.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Returns the conversation's row id: the session's own id if already positive, else the id of
     * an existing row with the same account, address and type, else the id of a newly inserted
     * row; 0 for a null session. Both the lookup path and the insert path write the id back into
     * the session.
     */
    public long createImConversation(ImSession imSession)
    {
        long id = 0;
        Log.d(TAG, "createImConversation " + getImSessionBasicInfo(imSession));

        if (imSession == null)
            Log.e(TAG, "createImConversation - error, imConversation is null!");
        else if (imSession.getId() > 0)
            id = imSession.getId();
        else
        {
            // before create check if a conversation with the same parameters was already created
            // if found one, update imConversation object with its id and return it.
           ImSession imSessionTmp = getImConversation(imSession.getAccountId(), imSession.getRemoteAddress(), imSession.getSessionType());
            if (imSessionTmp != null && imSessionTmp.getId() > 0)
            {
                imSession.setId(imSessionTmp.getId());
                return imSessionTmp.getId();
            }

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Type holds the enum ordinal, so reordering ESessionType would change the meaning of
            // rows already stored.
            values.put("Type", imSession.getSessionType().ordinal());
            values.put("ImAddress", imSession.getRemoteAddress());
            values.put("DisplayName", imSession.getRemoteName());
            values.put("ContactId", imSession.getContactId());
            values.put("AccountId", imSession.getAccountId());
            // ModTime falls back to the current time when the session has no last message date;
            // getAllImConversations sorts by this column.
            values.put("ModTime", imSession.getLastMessageDate() != null ? imSession.getLastMessageDate().getTime() : new Date().getTime());
            values.put("ExternalId", imSession.getExternalId());

            // For a multi-user chat the room name replaces the remote address in ImAddress and the
            // participants text goes into the MUCRoom column; getImConversationFromCursor reverses
            // this mapping on read.
            if (imSession.getMUCRoom() != null && !imSession.getMUCRoom().equals(""))
            {
                values.put("ImAddress", imSession.getMUCRoom());
                values.put("MUCRoom", imSession.getParticipants());
            }

            // insert returns the new row id, or -1 if it fails, and that value is what is set on
            // the session and returned.
            id = db.insert("ImConversations", null, values);

            imSession.setId(id);
        }

        return id;
    }

    /**
     * Stamps ModTime with the current time so the conversation sorts first in
     * getAllImConversations; returns rows updated, 0 when the session is null or has no positive
     * id.
     */
    public int updateImConversationModTime(ImSession imSession)
    {
        int updatedRows = 0;

        Log.d(TAG, "updateImConversationModTime from DB " + getImSessionBasicInfo(imSession));

        if (!printImConversationError(imSession, "updateImConversationModTime"))
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("ModTime", new Date().getTime());

            updatedRows = db.update("ImConversations", values, "Id= ?", new String[] { String.valueOf(imSession.getId()) });
        }

        return updatedRows;
    }

    /**
     * Resolves the row id from the session or, failing that, by account, address and type lookup,
     * then removes the conversation's messages and the conversation itself; returns 0 when no id
     * could be resolved.
     */
    public int deleteImConversation(ImSession imSession)
    {
        int deletedRows = 0;

        Log.d(TAG, "deleteImConversation " + getImSessionBasicInfo(imSession));

        if (imSession == null)
            Log.e(TAG, "deleteImConversation - error, imConversation is null!");
        else
        {
            long id = imSession.getId();
            if (id <= 0)
            {
                ImSession imSessionTmp = getImConversation(imSession.getAccountId(), imSession.getRemoteAddress(), imSession.getSessionType());
                id = imSessionTmp != null ? imSessionTmp.getId() : 0;

                if (id <= 0)
                {
                    Log.e(TAG, "deleteImConversation - error, no such imConversation in DB acc=" + imSession.getAccountId() + " address=" + imSession.getRemoteAddress() + " type=" + imSession.getSessionType());
                    return deletedRows;
                }
            }

            SQLiteDatabase db = this.getWritableDatabase();

            // Messages go first so no ImMessages rows are left pointing at a removed conversation
            // id; how many were removed does not count toward the returned number.
            db.delete("ImMessages", "ConversationId = ?", new String[] { String.valueOf(id) });

            deletedRows = db.delete("ImConversations", "Id = ?", new String[] { String.valueOf(id) });
        }

        return deletedRows;
    }

    /**
     * Finds a stored conversation by account id, address and type ordinal; if several rows match,
     * the first one the cursor yields is used, and null comes back when none match or the account
     * cannot be resolved.
     */
    private ImSession getImConversation(String accountId, String address, ImSession.ESessionType type)
    {
        Log.d(TAG, "getImConversation " + getImSessionBasicInfo(accountId, address, type));

        SQLiteDatabase db = this.getReadableDatabase();

        String selection = "AccountId = ? AND ImAddress = ? AND Type = ? ";

        String[] selectionArgs = { accountId, address, String.valueOf(type.ordinal()) };

        Cursor cur = db.query("ImConversations", null, selection, selectionArgs, null, null, null);

        ImSession imSession = getImConversationFromCursor(cur);

        closeCursor(cur);

        return imSession;
    }

    /**
     * Builds every conversation in three passes over the same open database: conversation rows
     * newest ModTime first, then unread counts, then the newest message of each conversation;
     * conversations whose account cannot be resolved are left out.
     */
    public List<ImSession> getAllImConversations()
    {
        Log.d(TAG, "getAllImConversations start");

        Date start = new Date();

        List<ImSession> allConversations = new ArrayList<ImSession>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cur = db.query("ImConversations", null, null, null, null, null, "ModTime DESC");
        if (cur != null && cur.moveToFirst())
        {
            // Caches Account lookups by account id across rows, so each known account is fetched
            // from the accounts controller once per call.
            HashMap<String, Account> accountsMap = new HashMap<String, Account>();
            do
            {
                ImSession imSession = getImConversationFromCursor(cur, accountsMap);
                if (imSession != null)
                    allConversations.add(imSession);
            }
            while (cur.moveToNext());
        }

        closeCursor(cur);

        // get number of unread messages
        HashMap<Long, ImSession> allConversationsMap = new HashMap<Long, ImSession>();
        // Indexes the sessions by row id so rows of the two later queries can be matched back to
        // their objects.
        for (ImSession imSession : allConversations)
            allConversationsMap.put(imSession.getId(), imSession);

        // The WHERE on m.Read drops conversations without unread messages, so they get no row here
        // and this pass does not set their count. Example: a conversation with three Read = 0
        // messages yields one row with count 3 and its Id.
        String sql = "SELECT COUNT(m.Id), c.Id FROM ImConversations c LEFT JOIN ImMessages m on m.ConversationId = c.Id WHERE m.Read = 0 GROUP BY c.Id";

        cur = db.rawQuery(sql, new String[] {});
        if (cur != null && cur.moveToFirst())
        {
            do
            {
                // Rows for ids not in the map, such as conversations dropped for an unknown
                // account, are ignored.
                ImSession imSession = allConversationsMap.get(cur.getLong(cur.getColumnIndex("Id")));
                if (imSession != null)
                {
                    int noOfUnreadMsgs = cur.getInt(0);
                    imSession.setNumberOfUnreadMessages(noOfUnreadMsgs);
                }
            }
            while (cur.moveToNext());
        }

        closeCursor(cur);

        // add last message information to each conversation
        sql = "SELECT *, MAX(Time) FROM ImMessages GROUP BY ConversationId";

        // With a bare MAX, SQLite takes the other selected columns from the row holding the
        // greatest Time, so each row here is the newest message of one conversation, one of them
        // if several share that Time.
        cur = db.rawQuery(sql, new String[] {});
        if (cur != null && cur.moveToFirst())
        {
            do
            {
                ImSession imSession = allConversationsMap.get(cur.getLong(cur.getColumnIndex("ConversationId")));
                if (imSession != null)
                {
                    // Only that newest message is attached here; the full history is loaded by
                    // getAllConversationMessages.
                    InstantMessage instantMessage = getImMessageFromCursor(cur, imSession);
                    imSession.addInstantMessageToSession(instantMessage);
                }
            }
            while (cur.moveToNext());
        }

        closeCursor(cur);

        String time = String.valueOf(new Date().getTime() - start.getTime());
        Log.d(TAG, "getAllImConversations end; total conversations: " + allConversations.size() + " required time: " + time + "ms");

        return allConversations;
    }

    private ImSession getImConversationFromCursor(Cursor cur)
    {
        return getImConversationFromCursor(cur, null);
    }

    /**
     * Reads the conversation at the cursor's current row, or its first row if the cursor has not
     * moved yet; returns null for a null or empty cursor or an unknown account. A null accountsMap
     * is replaced by a cache used only for this call.
     */
    private ImSession getImConversationFromCursor(Cursor cur, HashMap<String, Account> accountsMap)
    {
        if (cur == null)
        {
            Log.e(TAG, "getImConversationFromCursor - error, cursor is null");
            return null;
        }

        // Position -1 means the cursor is still before its first row, as straight after a query,
        // so it is moved; a positioned cursor, as in the loop of getAllImConversations, is read
        // where it stands.
        if (cur.getPosition() != -1 || cur.moveToFirst())
        {
            if (accountsMap == null)
                accountsMap = new HashMap<String, Account>();

            long id = cur.getLong(cur.getColumnIndex("Id"));
            int type = cur.getInt(cur.getColumnIndex("Type"));
            String imAddress = cur.getString(cur.getColumnIndex("ImAddress"));
            String displayName = cur.getString(cur.getColumnIndex("DisplayName"));
            int contactId = cur.getInt(cur.getColumnIndex("ContactId"));
            String accountId = cur.getString(cur.getColumnIndex("AccountId"));
            long modTime = cur.getLong(cur.getColumnIndex("ModTime"));
            String externalId = cur.getString(cur.getColumnIndex("ExternalId"));
            String participants = cur.getString(cur.getColumnIndex("MUCRoom"));

            Account account;
            if (accountsMap.containsKey(accountId))
                account = accountsMap.get(accountId);
            else
            {
                // Accounts not found are not cached, so every row for a missing account asks the
                // controller again.
                account = mCtrl.getAccountsCtrl().getEvents().getAccount(accountId);
                if (account != null)
                    accountsMap.put(accountId, account);
            }

            if (account == null)
            {
                Log.e(TAG, "getImConversationFromCursor - invalid Account " + accountId);
                return null;
            }

            // The stored Type ordinal indexes straight into ESessionType.values(), so an ordinal
            // outside the enum throws ArrayIndexOutOfBoundsException.
            ImSession imSession = new ImSession(account, imAddress, ImSession.ESessionType.values()[type]);
            imSession.setId(id);
            imSession.setRemoteName(displayName);
            imSession.setContactId(contactId);
            // ModTime becomes the session's last message date, the same value createImConversation
            // stored from it.
            imSession.setLastMessageDate(new Date(modTime));

            imSession.setExternalId(externalId);

            // A non-empty MUCRoom marks a multi-user chat: ImAddress is taken as the room, and the
            // column text is split on commas into participants, trimming each piece and skipping
            // empty ones. Example: "a, b,,c" adds a, then b, skips the empty piece, and adds c
            // from the remainder after the loop.
            if (participants != null && !participants.equals(""))
            {
                imSession.setMUCRoom(imAddress);

                int idx = participants.indexOf(",");

                while (idx > -1)
                {
                    String aPart = participants.substring(0, idx).trim();

                    if (!aPart.equals(""))
                        imSession.addRemoveParticipant(aPart, true);
                    participants = participants.substring(idx + 1).trim();
                    idx = participants.indexOf(",");
                }
                participants = participants.trim();
                if (!participants.equals(""))
                    imSession.addRemoveParticipant(participants, true);
            }

            return imSession;
        }

        return null;
    }

    /**
     * Returns true, after logging under methodName, when the session is null or lacks a positive
     * id; callers go ahead only on false.
     */
    private boolean printImConversationError(ImSession imSession, String methodName)
    {
        if (imSession == null)
        {
            Log.e(TAG, methodName + " - error, imConversation is null!");
            return true;
        }

        if (imSession.getId() <= 0)
        {
            Log.e(TAG, methodName + " - error, imConversation id is invalid! id=" + imSession.getId());
            return true;
        }

        return false;
    }

    private String getImSessionBasicInfo(ImSession imSession)
    {
        return imSession == null ? "imSession is null" : "acc:" + imSession.getAccountId() + " addr:" + imSession.getRemoteAddress() + " type:" + imSession.getSessionType() + " chatroom:" + imSession.getMUCRoom();
    }

    private String getImSessionBasicInfo(String accountId, String address, ImSession.ESessionType type)
    {
        return "acc:" + accountId + " addr:" + address + " type:" + type;
    }

    public long createImMessage(InstantMessage instantMessage)
    {
        return createImMessage(instantMessage, false);
    }

    /**
     * Inserts a message for a session that already has a positive id and returns the new row id;
     * returns 0 for a null message or a session without one. With check4ExtId, an existing message
     * with the same external id under the same account is reused and its id returned instead of
     * inserting.
     */
    public long createImMessage(InstantMessage instantMessage, boolean check4ExtId)
    {
        long id = 0;

        if (instantMessage == null)
            Log.e(TAG, "createImMessage - error, imMessage is null!");
        else if (instantMessage.getImSession() == null || instantMessage.getImSession().getId() <= 0)
            Log.e(TAG, "createImMessage - error, imConversation is null or imConversation has no id!");
        else
        {
            final int maxShortLength = 20;
            // At most the first 20 characters go to the log; a 5-character text is logged whole.
            String shortMsg = instantMessage.getMessage().substring(0, instantMessage.getMessage().length() <= maxShortLength ? instantMessage.getMessage().length() : maxShortLength);

            Log.d(TAG, "createImMessage type:" + instantMessage.getMessageType() + " extId:" + instantMessage.getExternalId() + " skip if exist:" + check4ExtId + " " + getImSessionBasicInfo(instantMessage.getImSession()) + " msg: " + shortMsg + "...");

            if (check4ExtId && instantMessage.getImSession() != null)
            {
                String accountId = instantMessage.getImSession().getAccountId();
                // The lookup returns 0 for an empty account or external id and -1 when nothing
                // matches, so only a positive result counts as an existing message and any other
                // value falls through to the insert.
                id = getMessageIdWithExternalId(instantMessage.getExternalId(), accountId);
                if (id > 0)
                {
                    Log.d(TAG, "createImMessage - message with extId " + instantMessage.getExternalId() + " for conversation: " +
                            instantMessage.getImSession().getRemoteAddress() + " already exist");
                    instantMessage.setId(id);
                    return id;
                }
            }

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("ConversationId", instantMessage.getImSession().getId());
            // The Incoming column stores the message type's ordinal, which getImMessageFromCursor
            // maps back through EInstantMessageType.values().
            values.put("Incoming", instantMessage.getMessageType().ordinal());
            // Flags are stored as 1 or 0, and the reader treats any non-zero value as true.
            values.put("Read", instantMessage.isRead() ? 1 : 0);
            values.put("Time", instantMessage.getMessageDate().getTime());
            values.put("Message", instantMessage.getMessage());
            values.put("SyncUid", instantMessage.getSyncUid());
            values.put("Pending", instantMessage.isPending() ? 1 : 0);
            values.put("Delivery", instantMessage.isDelivered() ? 1 : 0);
            values.put("ExternalId", instantMessage.getExternalId());

            // A failed insert yields -1, which is set on the message as is.
            id = db.insert("ImMessages", null, values);

            instantMessage.setId(id);
        }

        return id;
    }

    /**
     * Deletes by both message id and conversation id, so the row goes only if it belongs to the
     * message's session; returns true when at least one row was removed.
     */
    public boolean deleteImMessage(InstantMessage instantMessage)
    {
        if (instantMessage == null || instantMessage.getImSession() == null)
        {
            Log.e(TAG, "deleteImMessage error message or session is null");
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "Id = ? AND ConversationId = ?";

        String[] whereArgs = {String.valueOf(instantMessage.getId()), String.valueOf(instantMessage.getImSession().getId())};

        int rows = db.delete("ImMessages", whereClause, whereArgs);

        if(rows <= 0)
            return false;

        return true;
    }

    /**
     * Sets Read to 1 on all unread messages of the conversation and returns how many changed;
     * returns 0 when the session is null or has no positive id.
     */
    public int markConversationAsRead(ImSession imSession)
    {
        int updatedRows = 0;

        Log.d(TAG, "markConversationAsRead " + getImSessionBasicInfo(imSession));

        if (!printImConversationError(imSession, "updateReadForConversation"))
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Read", 1);

            String whereClause = "ConversationId= ? AND Read = ?";
            String[] whereArgs = { String.valueOf(imSession.getId()), "0" };

            updatedRows = db.update("ImMessages", values, whereClause, whereArgs);
        }

        return updatedRows;
    }

    /**
     * Writes the message's current read flag, whichever value it holds, to its row by id; returns
     * rows changed, 0 for a null message or one without a positive id.
     */
    public int updateReadForInstantMessage(InstantMessage instantMessage)
    {
        int updatedRows = 0;

        Log.d(TAG, "updateReadForInstantMessage type:" + (instantMessage != null ? instantMessage.getMessageType() + " " + getImSessionBasicInfo(instantMessage.getImSession()) : "null"));

        if (instantMessage == null || instantMessage.getId() <= 0)
        {
            Log.e(TAG, "updateReadForInstantMessage - error, instantMessage is null or instantMessage has no id!");
        }
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Read", instantMessage.isRead() ? 1 : 0);

            String whereClause = "Id= ?";
            String[] whereArgs = new String[] { String.valueOf(instantMessage.getId()) };

            updatedRows = db.update("ImMessages", values, whereClause, whereArgs);
        }
        return updatedRows;
    }

    /**
     * Writes the message's current delivered flag to its row by id; returns rows changed, 0 for a
     * null message or one without a positive id.
     */
    public int updateImMessageDeliveryState(InstantMessage instantMessage)
    {
        int updatedRows = 0;

        Log.d(TAG, "updateImMessageDeliveryState type:" + (instantMessage != null ? instantMessage.getMessageType() + " " + getImSessionBasicInfo(instantMessage.getImSession()) : "null"));

        if (instantMessage == null || instantMessage.getId() <= 0)
        {
            Log.e(TAG, "updateImMessageNotDelivered - error, instantMessage is null or instantMessage has no id!");
        }
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Delivery", instantMessage.isDelivered() ? 1 : 0);

            String whereClause = "Id= ?";
            String[] whereArgs = new String[] { String.valueOf(instantMessage.getId()) };

            updatedRows = db.update("ImMessages", values, whereClause, whereArgs);
        }
        return updatedRows;
    }

    /**
     * Counts unread messages across every conversation; used when no session type is given.
     */
    private int getNoOfUnreadMessages()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT COUNT(*) FROM ImMessages WHERE Read = 0";

        int retVal = 0;

        Cursor cur = db.rawQuery(query, null);
        if (cur != null && cur.moveToFirst())
            retVal = cur.getInt(0);

        closeCursor(cur);

        return retVal;
    }

    /**
     * Counts unread messages in conversations of the given type, or over all messages when type is
     * null.
     */
    public int getNoOfUnreadMessages(ImSession.ESessionType type)
    {
        int noOfUnreadMessages = 0;

        if (type == null)
        {
            noOfUnreadMessages = getNoOfUnreadMessages();
        }
        else
        {

            SQLiteDatabase db = this.getReadableDatabase();

            // The type ordinal is an int, so building it into the SQL text adds no quoted input;
            // the condition on c.Type also leaves out messages without a matching conversation.
            String query = "SELECT COUNT(*) FROM ImMessages m LEFT JOIN ImConversations c on c.Id = m.ConversationId WHERE m.Read = 0 AND c.Type = " + String.valueOf(type.ordinal());

            Cursor cur = db.rawQuery(query, null);
            if (cur != null && cur.moveToFirst())
                noOfUnreadMessages = cur.getInt(0);

            closeCursor(cur);
        }

        return noOfUnreadMessages;
    }

    /**
     * Loads all messages of the conversation in ascending Time order and replaces the session's
     * message list with them; does nothing for a null session or one without a positive id.
     */
    public void getAllConversationMessages(ImSession imSession)
    {
        Log.d(TAG, "getAllConversationMessages " + getImSessionBasicInfo(imSession));

        if (!printImConversationError(imSession, "getNoOfUnreadMessages(imConversation)"))
        {
            ArrayList<InstantMessage> messageList = new ArrayList<InstantMessage>();

            SQLiteDatabase db = this.getReadableDatabase();

            String selection = "ConversationId = ?";

            String[] selectionArgs = new String[] { String.valueOf(imSession.getId()) };

            Cursor cur = db.query("ImMessages", null, selection, selectionArgs, null, null, "Time ASC");

            if (cur != null && cur.moveToFirst())
            {
                do
                {
                    InstantMessage instantMessage = getImMessageFromCursor(cur, imSession);

                    messageList.add(instantMessage);
                }
                while (cur.moveToNext());
            }

            closeCursor(cur);

            // The list is set before updateLastMsgInfo and recreateTimestamps are called, so both
            // run against the reloaded messages.
            imSession.setAllSessionMessages(messageList);
            imSession.updateLastMsgInfo();
            imSession.recreateTimestamps();
        }
    }

    /**
     * Builds a message from the cursor's current row, moving to the first row only if the cursor
     * has not been positioned; returns null for a null or empty cursor.
     */
    private InstantMessage getImMessageFromCursor(Cursor cur, ImSession imSession)
    {
        if (cur == null)
        {
            Log.e(TAG, "getImMessageFromCursor - error, cursor is null");
            return null;
        }

        InstantMessage instantMessage;
        if (cur.getPosition() != -1 || cur.moveToFirst())
        {
            long id = cur.getLong(cur.getColumnIndex("Id"));
            int type = cur.getInt(cur.getColumnIndex("Incoming"));
            int read = cur.getInt(cur.getColumnIndex("Read"));
            long time = cur.getLong(cur.getColumnIndex("Time"));
            String message = cur.getString(cur.getColumnIndex("Message"));
            String extId = cur.getString(cur.getColumnIndex("ExternalId"));
            int syncUid = cur.getInt(cur.getColumnIndex("SyncUid"));
            int pending = cur.getInt(cur.getColumnIndex("Pending"));
            int delivered = cur.getInt(cur.getColumnIndex("Delivery"));

            Date date = new Date(time);
            // The stored Time is passed for both date arguments of the constructor, as the same
            // Date object.
            instantMessage = new InstantMessage(imSession, InstantMessage.EInstantMessageType.values()[type], message, date, date);
            instantMessage.setId(id);
            instantMessage.setRead(read == 0 ? false : true);
            instantMessage.setExternalId(extId);
            instantMessage.setSyncUid(syncUid);
            instantMessage.setPending(pending == 0 ? false : true);
            instantMessage.setDelivered(delivered == 0 ? false : true);
        }
        else
            instantMessage = null;

        return instantMessage;
    }

    /**
     * Looks up a message row by external id among conversations of the given account. Returns 0
     * when either argument is empty, -1 when no row matches, otherwise the first matching Id read
     * as an int.
     */
    public int getMessageIdWithExternalId(String externalId, String accountId)
    {
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(externalId))
        {
            Log.e(TAG, "getMessageIdWithExternalId - error, accountId is null or externalId is null");
            return 0;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT Id FROM ImMessages WHERE ExternalId = ? AND ConversationId IN (SELECT c.Id FROM ImConversations c WHERE c.AccountId = ?)";

        String[] selectionArgs = {externalId, accountId};

        Cursor cur = db.rawQuery(sql, selectionArgs);

        int messageId = -1;

        if (cur != null && cur.moveToFirst())
            messageId = cur.getInt(cur.getColumnIndex("Id"));

        closeCursor(cur);

        return messageId;
    }

    /**
     * Removes messages that have no external id and a Time before date; a null date becomes 0,
     * which leaves only rows with a negative Time eligible.
     */
    public int deleteNonExternalMessagesOlderThan(Date date, boolean keepFailedMessages)
    {
        Log.d(TAG, "deleteNonExternalMessagesOlderThan keepFailedMessages=" + keepFailedMessages);

        SQLiteDatabase db = this.getWritableDatabase();

        long time = date == null ? 0 : date.getTime();

        // With keepFailedMessages true, only rows whose Delivery is 1 are deleted. With false,
        // rows are deleted whatever their Delivery value.
        int failedSent = 0;
        if (keepFailedMessages)
            failedSent = 1;

        String whereClause = "ExternalId IS NULL AND Time < ? AND Delivery >= ?";

        // Example: date at 1000 ms with keepFailedMessages false binds 1000 and 0, so every
        // message without an external id older than 1000 ms goes.
        String[] whereArgs = new String[] {String.valueOf(time), String.valueOf(failedSent)};

        db.delete("ImMessages", whereClause, whereArgs);

        return 0;
    }

    /**
     * Stores the next sync uid for the account, upserting its ImSync row; a syncUidValidity of -1
     * leaves ValidUid as it is. Returns -1 for an empty account id, otherwise the count of rows
     * written.
     */
    public int updateImNextSyncUid(long nextSyncUid, long syncUidValidity, String accountId)
    {
        Log.d(TAG, "updateImNextSyncUid - accountId: " + accountId + ", syncUid: " + nextSyncUid);

        if (check4Error(accountId, "updateImNextSyncUid"))
            return -1;

        return updateSpecificSyncUid(nextSyncUid, syncUidValidity, accountId, "NextSyncUid");
    }

    /**
     * Updates one column of the account's ImSync row and inserts the row when the update touched
     * nothing; returns the update count, or 1 or 0 from the insert path.
     */
    private int updateSpecificSyncUid(long specSyncUid, long syncUidValidity, String accountId, String columnName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // ImSync is keyed by the numeric part of the account id, whereas ImConversations stores
        // the full string; example: a six-character id ending in 42 becomes 42.
        int accId = getAccountId(accountId);

        String selection = "AccountId = ?";
        String[] selectionArgs = new String [] {String.valueOf(accId)};
        ContentValues values = new ContentValues();
        values.put(columnName, specSyncUid);

        if (syncUidValidity != -1) // if -1 leave ValidUid unchanged
            values.put("ValidUid", syncUidValidity);

        int updatedRows = db.update("ImSync", values, selection, selectionArgs);

        if (updatedRows == 0) // first time so need to insert row for this account
        {
            // AccountId is added only for the insert, so the update above never rewrites the key.
            values.put("AccountId", accId);
            updatedRows = (db.insert("ImSync", null, values) != -1 ? 1 : 0);
        }

        return updatedRows;
    }

    /**
     * Returns the stored next sync uid, or -1 when the account id is empty or the account has no
     * ImSync row yet.
     */
    public int getImNextSyncUidForAccount(String accountId)
    {
        Log.d(TAG, "getImNextSyncUidForAccount - accountId: " + accountId);

        if (check4Error(accountId, "getImNextSyncUidForAccount"))
            return -1;

        return getSpecificSyncUidForAcc(accountId, "NextSyncUid");
    }

    private int getSpecificSyncUidForAcc(String accountId, String colName)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        int accId = getAccountId(accountId);

        String[] columns = { colName };

        String selection = "AccountId = ?";

        String[] selectionArgs = new String[] { String.valueOf(accId) };

        Cursor cur = db.query("ImSync", columns, selection, selectionArgs, null, null, null);

        int retVal = -1;

        // Read with getInt, so the long written by updateSpecificSyncUid comes back as an int.
        if (cur != null && cur.moveToFirst())
            retVal = cur.getInt(cur.getColumnIndex(colName));

        closeCursor(cur);

        return retVal;
    }

    // numeric part of the account id, after its 4-character prefix
    private int getAccountId(String accountId)
    {
        // Throws if the id is shorter than four characters or the rest is not a number; the public
        // callers screen out only empty ids first.
        return Integer.parseInt(accountId.substring(4));
    }

    /**
     * Returns true, after logging, when accountId is null or empty; both public callers then
     * return -1.
     */
    private boolean check4Error(String accountId, String methodName)
    {
        if (TextUtils.isEmpty(accountId))
        {
            Log.e(TAG, methodName + " - error accountId is null");
            return true;
        }

        return false;
    }

    /**
     * Returns the Value stored under name in ImMetadata, or null when name is empty or no row
     * exists.
     */
    public String getMetaData(String name)
    {
        Log.d(TAG, "getMetaData for name: " + name);

        if (TextUtils.isEmpty(name))
        {
            Log.w(TAG, "getMetaData name is null");
            return null;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String selection = "Name = ?";

        String[] selectionArgs = new String[] {String.valueOf(name)};

        Cursor cur = db.query("ImMetadata", null, selection, selectionArgs, null, null, null);

        String retVal = getImMetadataFromCursor(cur);

        closeCursor(cur);

        return retVal;
    }

    /**
     * Upserts a name/value pair: updates the row for name and inserts one when nothing matched,
     * storing a null value as an empty string. Returns false for an empty name or a failed insert.
     */
    public boolean updateImMetadata(String name, String value)
    {
        Log.d(TAG, "updateImMetadata, name: " + name + " value: " + value);

        boolean success = false;
        if (TextUtils.isEmpty(name))
            Log.w(TAG, "updateImMetadata name is null");
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String selection = "Name = ?";
            String[] selectionArgs = new String[] {String.valueOf(name)};

            ContentValues values = new ContentValues();
            values.put("Value", value == null ? "" : value);

            int updatedRows = db.update("ImMetadata", values, selection, selectionArgs);

            if (updatedRows > 0)
                success = true;
             else if (updatedRows == 0) // first time -> insert row for field
            {
                values.put("Name", name);
                if (db.insert("ImMetadata", null, values) != -1)
                    success = true;
                else
                    success = false;
            }
        }

        return success;
    }

    /**
     * Reads Value from the current row, or from the first row if the cursor has not moved yet;
     * null when the cursor is null or empty.
     */
    private String getImMetadataFromCursor(Cursor cur)
    {
        String value = null;
        if (cur == null)
            Log.e(TAG, "getImMetadataFromCursor - error, cursor is null");
        else if (cur.getPosition() != -1 || cur.moveToFirst())
            value = cur.getString(cur.getColumnIndex("Value"));

        return value;
    }

    /**
     * Accepts null and skips already-closed cursors, so every query path can call it without
     * checks.
     */
    private void closeCursor(Cursor cursor)
    {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * Returns one pair per conversation that has messages whose external id starts with VAS-SMS-:
     * first the conversation's ExternalId, then the message ExternalId SQLite takes from the row
     * holding that conversation's latest such Time.
     */
    public ArrayList<Pair<String, String>> getRogersExtIdsPairs()
    {
        Log.d(TAG, "getExtIdsPairs called");

        ArrayList<Pair<String, String>> retArr = new ArrayList<Pair<String, String>>();

        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT m.ExternalId as msgExtId, c.ExternalId convExtId, MAX(m.Time) " +
                "FROM ImMessages m LEFT JOIN ImConversations" +
                " c on c.Id = m.ConversationId" +
                " WHERE m.ExternalId LIKE ? GROUP BY c.Id";

        // LIKE in SQLite ignores ASCII case by default, so ids starting with vas-sms- match as
        // well.
        String[] selectionArgs = new String[] {"VAS-SMS-%"};

        Cursor cur = db.rawQuery(sql, selectionArgs);

        if (cur != null && cur.moveToFirst())
        {
            do
            {
                String conversationExtId = cur.getString(cur.getColumnIndex("convExtId"));
                String messageExtId = cur.getString(cur.getColumnIndex("msgExtId"));

                retArr.add(new Pair<String, String>(conversationExtId, messageExtId));
            }
            while (cur.moveToNext());
        }

        closeCursor(cur);

        return retArr;
    }

    public int deleteNonRogersExtMsgsFromConversation(ImSession imSession)
    {
        // delete from the conversation all messages that have an external id not starting with 'VAS-SMS-'
        int deletedRows = 0;

        Log.d(TAG, "deleteNonRogersExtMsgsFromConversation");

        if (!printImConversationError(imSession, "deleteNonRogersExtMsgsFromConversation"))
        {
            SQLiteDatabase db = this.getWritableDatabase();

            // Messages with a null ExternalId and messages of other conversations are kept;
            // returns rows removed, 0 for a null session or one without a positive id.
            String whereClause = "ExternalId IS NOT NULL AND ConversationId = ? AND "
                    + "ExternalId NOT LIKE ?";

            String[] whereArgs = new String[] {String.valueOf(imSession.getId()), "VAS-SMS-%"};

            deletedRows = db.delete("ImMessages", whereClause, whereArgs);
        }

        return deletedRows;
    }

    /**
     * Returns the ExternalId of the conversation's VAS-SMS- message with the greatest Time; null
     * for a null or id-less session or when there is no such message.
     */
    public String getRogersLastExtId(ImSession imSession)
    {
        if (printImConversationError(imSession, "getLastExternalId(imConversation)"))
            return null;

        return getRogersExtId(imSession, true);
    }

    /**
     * Passes false, so the MIN branch is taken and the ExternalId of the earliest-Time VAS-SMS-
     * message is returned.
     */
    public String getRogersNewestExtId(ImSession imSession)
    {
        if (printImConversationError(imSession, "getNewestExternalId(imConversation)"))
            return null;

        return getRogersExtId(imSession, false);
    }

    /**
     * last selects MAX or MIN over Time, and SQLite fills the bare ExternalId column from the row
     * holding that extreme.
     */
    private String getRogersExtId(ImSession imSession, boolean last)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT ExternalId, " + (last ? "MAX" : "MIN") + "(Time) FROM ImMessages WHERE ConversationId = ?  AND ExternalId LIKE ?";

        String selectionArgs[] = new String[] {String.valueOf(imSession.getId()), "VAS-SMS-%"};

        Cursor cur = db.rawQuery(sql, selectionArgs);

        String lastExtId = null;
        // An aggregate without GROUP BY yields one row even when nothing matches, and then
        // ExternalId is null, so null is returned.
        if (cur != null && cur.moveToFirst())
            lastExtId = cur.getString(cur.getColumnIndex("ExternalId"));

        closeCursor(cur);

        return lastExtId;
    }
}
