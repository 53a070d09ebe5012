/*
 * Contract for the local store: the query methods return Cursors over friend and Facebook rows,
 * getFriendType reports one user's stored state, and the write methods insert, update or delete
 * rows.
 */
package com.zalleria.alo.database;

import android.database.Cursor;

import com.zalleria.alo.model.FacebookFriendModel;
import com.zalleria.alo.model.FriendModel;

/**
 * The app's local store of friends, Facebook friends and history rows.
 */
public interface DataBase {

    Cursor getRequestUserAll();

    Cursor getFriendUserAll();

    Cursor getBlockUserAll();

    Cursor getFriendUser(String uid);

    Cursor getFacebookFriendUser(String uid);

    int getFriendType(String uid);

    void insertFriend(FriendModel friend);

    void updateFriend(FriendModel friend);

    void insertFacebookFriend(FacebookFriendModel friend);

    void deleteHistoryUser(String tid);

    void deleteAll();
}
