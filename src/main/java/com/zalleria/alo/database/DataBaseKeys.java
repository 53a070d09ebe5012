/*
 * Holds the CREATE TABLE statements for three tables together with the table and column name
 * constants they are assembled from. Each statement is concatenated from the nested interfaces'
 * strings, so changing a constant changes both the schema and any query that uses that constant.
 * Implementing BaseColumns also brings in its _ID and _COUNT names.
 */
package com.zalleria.alo.database;

import android.provider.BaseColumns;

public final class DataBaseKeys implements BaseColumns {
	
	/**
	 * History rows are keyed by tid, so uid may repeat across rows. Omitted values default to -1
	 * for state and 0 for timestamp, star, success and block.
	 */
	public static final String CREATE_HISTORY_LIST_TABLE = "CREATE TABLE " + Tables.HISTORY + " ( "
			+ HistorysColumns.TID + " VARCHAR(50) PRIMARY KEY, "
			+ HistorysColumns.DISPLAYNAME + " VARCHAR(50), "
			+ HistorysColumns.UID + " VARCHAR(50), "
			+ HistorysColumns.TIMESTAMP + " INTEGER DEFAULT 0, "
			+ HistorysColumns.DO + " VARCHAR(100), "
			+ HistorysColumns.STAR + " INT DEFAULT 0, "
			+ HistorysColumns.STATE + " INT DEFAULT -1, "
			+ HistorysColumns.SUCCESS + " INT DEFAULT 0, "
			+ HistorysColumns.BLOCK + " INT DEFAULT 0, "
			+ HistorysColumns.TYPE + " VARCHAR(100), "
			+ HistorysColumns.MESSAGE + " VARCHAR(500), "
			+ HistorysColumns.LIKE_TYPE + " VARCHAR(100), "
			+ HistorysColumns.DIRECTCODE + " VARCHAR(100), "
            + HistorysColumns.URL + " VARCHAR(500)"
			+ ")";

	/**
	 * Friend rows are keyed by uid. like_point and dislike_point have no default, while state
	 * defaults to -1 and timestamp to 0.
	 */
	public static final String CREATE_FRIEND_LIST_TABLE = "CREATE TABLE " + Tables.FRIEND + " ( "
			+ FriendsColumns.UID + " VARCHAR(50) PRIMARY KEY, "
			+ FriendsColumns.DISPLAYNAME + " VARCHAR(50), "
			+ FriendsColumns.LIKEPOINT + " INT, "
			+ FriendsColumns.DISLIKEPOINT + " INT, "
			+ FriendsColumns.STATE + " INT DEFAULT -1, "
			+ FriendsColumns.TIMESTAMP + " INTEGER DEFAULT 0 "
			+ ")";

	/**
	 * Facebook friend rows are keyed by uid, and is_hide defaults to 0.
	 */
	public static final String CREATE_FACEBOOK_FRIEND_LIST_TABLE = "CREATE TABLE " + Tables.FACEBOOK_FRIEND + " ( "
			+ FacebookColumns.UID + " VARCHAR(50) PRIMARY KEY, "
			+ FacebookColumns.FACEBOOK_ID + " VARCHAR(100),  "
			+ FacebookColumns.DISPLAY_NAME + " VARCHAR(50), "
			+ FacebookColumns.IS_HIDE + " INT DEFAULT 0 "
			+ ")";

	/**
	 * Table names used both in the CREATE statements and by callers that address these tables.
	 */
	public interface Tables {
		public static final String HISTORY = "history";
		public static final String FRIEND = "friend";
		public static final String FACEBOOK_FRIEND = "facebook_friend";
	}

	public interface HistorysColumns {
		String TID = "tid";
		String DISPLAYNAME = "displayname";
		String UID = "uid";
		String TIMESTAMP = "timestamp";
		String DO = "do";
		String STAR = "star";
		String STATE = "state";
		String SUCCESS = "success";
		String BLOCK = "block";
		String TYPE = "type";
		String MESSAGE = "message";
		String LIKE_TYPE = "like_type";
		String DIRECTCODE = "directcode";
        String URL = "url";
	}

	public interface FriendsColumns {
		String UID = "uid";
		String DISPLAYNAME = "display_name";
		String LIKEPOINT = "like_point";
		String DISLIKEPOINT = "dislike_point";
		String STATE = "state";
		String TIMESTAMP = "timestamp";
	}

	/**
	 * DISPLAY_NAME holds the column string "diaplay_name", which differs from FriendsColumns'
	 * "display_name", so queries on this table should use the constant rather than a typed
	 * literal.
	 */
	public interface FacebookColumns {
		String UID = "uid";
		String FACEBOOK_ID = "facebook_id";
		String DISPLAY_NAME = "diaplay_name";
		String IS_HIDE = "is_hide";
	}
}
