/*
 * Keeps friends, Facebook friends and history in one SQLite file through a SQLiteOpenHelper built
 * in the constructor, and each method opens the database from that helper when it is called.
 * Friend lists are chosen by the state column: queryFriendsInState builds a parameterised IN
 * clause for a set of states. toValues maps a FriendModel onto the columns that insertFriend and
 * updateFriend write. Inserts into the friend and Facebook tables use CONFLICT_REPLACE, so a row
 * that clashes with a unique key is replaced instead of the insert failing.
 */
package com.zalleria.alo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalleria.alo.database.DataBaseKeys.FacebookColumns;
import com.zalleria.alo.database.DataBaseKeys.FriendsColumns;
import com.zalleria.alo.database.DataBaseKeys.HistorysColumns;
import com.zalleria.alo.database.DataBaseKeys.Tables;
import com.zalleria.alo.model.FacebookFriendModel;
import com.zalleria.alo.model.FriendModel;

/**
 * SQLite implementation of DataBase over the tables of DataBaseKeys. Subclasses name the file.
 */
public abstract class DataBaseImpl implements DataBase {

    private static final int DATABASE_VERSION = 1;

    private final SQLiteOpenHelper mHelper;

    public DataBaseImpl(Context context) {
        // getDatabaseName is called here, from the superclass constructor, so a subclass's
        // implementation runs before the subclass's own fields are assigned and must not depend on
        // them.
        mHelper = new SQLiteOpenHelper(context, getDatabaseName(), null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when the file does not exist yet, and it creates all three
                // tables together.
                db.execSQL(DataBaseKeys.CREATE_HISTORY_LIST_TABLE);
                db.execSQL(DataBaseKeys.CREATE_FRIEND_LIST_TABLE);
                db.execSQL(DataBaseKeys.CREATE_FACEBOOK_FRIEND_LIST_TABLE);
            }

            // With DATABASE_VERSION at 1 this never runs, so an existing file keeps the schema it
            // was created with.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The file name of the database; called from the constructor.
     */
    public abstract String getDatabaseName();

    /**
     * Received friend requests (state 3).
     */
    @Override
    public Cursor getRequestUserAll() {
        return queryFriendsInState(FriendModel.STATE_REQUEST);
    }

    /**
     * The rows the friend list shows: friends (0), sent requests (4) and Facebook friends (5).
     */
    @Override
    public Cursor getFriendUserAll() {
        return queryFriendsInState(FriendModel.STATE_NORMAL, FriendModel.STATE_REQUEST_SENT,
                FriendModel.STATE_FACEBOOK_FRIEND);
    }

    @Override
    public Cursor getBlockUserAll() {
        return queryFriendsInState(FriendModel.STATE_BLOCK);
    }

    @Override
    public Cursor getFriendUser(String uid) {
        return mHelper.getReadableDatabase().query(Tables.FRIEND, null, FriendsColumns.UID + " = ?",
                new String[]{uid}, null, null, null);
    }

    @Override
    public Cursor getFacebookFriendUser(String uid) {
        return mHelper.getReadableDatabase().query(Tables.FACEBOOK_FRIEND, null, FacebookColumns.UID + " = ?",
                new String[]{uid}, null, null, null);
    }

    /**
     * The stored state of uid, or FriendModel.STATE_ERROR when there is no row.
     */
    @Override
    public int getFriendType(String uid) {
        if (uid == null) {
            // Rows without a user (announcements) have no friend state.
            return FriendModel.STATE_ERROR;
        }
        Cursor c = getFriendUser(uid);
        try {
            // A missing row gives STATE_ERROR. The finally block closes the cursor on both paths,
            // and also when getInt throws.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex(FriendsColumns.STATE)) : FriendModel.STATE_ERROR;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts the friend, or replaces the row of the same uid.
     */
    @Override
    public void insertFriend(FriendModel friend) {
        mHelper.getWritableDatabase().insertWithOnConflict(Tables.FRIEND, null, toValues(friend),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void updateFriend(FriendModel friend) {
        // Only an existing row with the same uid is changed. If there is none, no row is written,
        // unlike insertFriend.
        mHelper.getWritableDatabase().update(Tables.FRIEND, toValues(friend), FriendsColumns.UID + " = ?",
                new String[]{friend.getUid()});
    }

    @Override
    public void insertFacebookFriend(FacebookFriendModel friend) {
        ContentValues values = new ContentValues();
        values.put(FacebookColumns.UID, friend.getUid());
        values.put(FacebookColumns.FACEBOOK_ID, friend.getFacebookID());
        values.put(FacebookColumns.DISPLAY_NAME, friend.getDisplayName());
        // SQLite has no boolean type, so the flag is stored as the integer 1 or 0.
        values.put(FacebookColumns.IS_HIDE, friend.isHide() ? 1 : 0);
        mHelper.getWritableDatabase().insertWithOnConflict(Tables.FACEBOOK_FRIEND, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void deleteHistoryUser(String tid) {
        mHelper.getWritableDatabase().delete(Tables.HISTORY, HistorysColumns.TID + " = ?", new String[]{tid});
    }

    @Override
    public void deleteAll() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // A null where clause deletes every row, while the tables and their schema stay in place.
        db.delete(Tables.HISTORY, null, null);
        db.delete(Tables.FRIEND, null, null);
        db.delete(Tables.FACEBOOK_FRIEND, null, null);
    }

    private Cursor queryFriendsInState(int... states) {
        // For example, states (0, 4, 5) give "STATE IN (?, ?, ?)" with args {"0", "4", "5"}. The
        // values are bound as text because query takes only String arguments.
        StringBuilder where = new StringBuilder(FriendsColumns.STATE + " IN (");
        String[] args = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args[i] = String.valueOf(states[i]);
        }
        return mHelper.getReadableDatabase().query(Tables.FRIEND, null, where.append(")").toString(), args,
                null, null, null);
    }

    /**
     * The uid is written too, so updateFriend rewrites the uid column with the same value it
     * matched on.
     */
    private static ContentValues toValues(FriendModel friend) {
        ContentValues values = new ContentValues();
        values.put(FriendsColumns.UID, friend.getUid());
        values.put(FriendsColumns.DISPLAYNAME, friend.getDisplayName());
        values.put(FriendsColumns.LIKEPOINT, friend.getLike());
        values.put(FriendsColumns.DISLIKEPOINT, friend.getDislike());
        values.put(FriendsColumns.STATE, friend.getState());
        values.put(FriendsColumns.TIMESTAMP, friend.getTimestamp());
        return values;
    }
}
