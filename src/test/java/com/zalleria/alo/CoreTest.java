/*
 * Robolectric tests of three core pieces, each against the app's own singletons. The first test
 * checks the friend table of the DataBase that AloSoftFactory hands out. The second checks the
 * credential migration that the AloApplicationPrefs constructor runs. The third checks how
 * AuthIdApiCommand and RestApiFactory reach the local REST server. The server is started once for
 * the class, before any test builds an HTTP client. The tests share no state among themselves,
 * except that the friend test empties its table when it ends.
 */
package com.zalleria.alo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.zalleria.alo.database.DataBase;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.commad.AuthIdApiCommand;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import retrofit2.adapter.rxjava.HttpException;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @BeforeClass
    public static void server() {
        // The server has to be up before RestApiFactory builds a client, or the auth test's first
        // call has nowhere to go.
        TestApp.server();
    }

    /** The friend table as FriendsFragment, the block list and the profile read it. */
    @Test
    public void friendTableKeepsOneRowPerUserAndListsByState() {
        // The database comes from the app-wide factory, so its rows are the ones the app's screens
        // would read.
        DataBase db = AloSoftFactory.get().getDataBase();
        // Each uid is "u" followed by the state constant's value, so the uid sets in the
        // assertions below name rows by those values.
        int[] states = {FriendModel.STATE_NORMAL, FriendModel.STATE_HIDE, FriendModel.STATE_BLOCK,
                FriendModel.STATE_REQUEST, FriendModel.STATE_REQUEST_SENT, FriendModel.STATE_FACEBOOK_FRIEND};
        for (int state : states) {
            // The third constructor argument is the like_point column, as the reread of u0 shows.
            // Each state gets one row.
            db.insertFriend(new FriendModel("u" + state, "name" + state, state, 0, state));
        }
        // A second insert of a uid replaces its row; an update changes it in place.
        db.insertFriend(new FriendModel("u0", "renamed", 7, 1, FriendModel.STATE_NORMAL));
        // This row rewrites uid u3 to the normal state, so u3 counts among the friends and the
        // request list is left with no row at all.
        FriendModel request = new FriendModel("u3", "name3", 3, 0, FriendModel.STATE_NORMAL);
        db.updateFriend(request);

        // Order is ignored because both sides are sets. The hidden and blocked rows, u1 and u2,
        // are left out of the friend list.
        assertEquals(uids("u0", "u3", "u4", "u5"), read(db.getFriendUserAll()));
        assertEquals(uids(), read(db.getRequestUserAll()));
        assertEquals(uids("u2"), read(db.getBlockUserAll()));

        // A single-user lookup returns a cursor that has to be moved to its first row before any
        // column can be read.
        Cursor c = db.getFriendUser("u0");
        assertTrue(c.moveToFirst());
        assertEquals("renamed", c.getString(c.getColumnIndex("display_name")));
        assertEquals(7, c.getInt(c.getColumnIndex("like_point")));
        c.close();
        assertEquals(FriendModel.STATE_BLOCK, db.getFriendType("u2"));
        // An unknown uid yields the error state rather than throwing, so callers must test for
        // STATE_ERROR.
        assertEquals(FriendModel.STATE_ERROR, db.getFriendType("nobody"));

        // After deleteAll, the same list query returns an empty set.
        db.deleteAll();
        assertEquals(uids(), read(db.getFriendUserAll()));
    }

    /** PrefsImpl moves the old credential out of the "alo" file, or out of the default store. */
    @Test
    public void deprecatedCredentialIsMovedAndTheOldStoreCleared() {
        // The migration needs the real application context, because it reads both the named
        // preference file and the default preference store.
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the constructor below sees both keys. The push token
        // is included to show that the whole old file is emptied, not just the credential.
        context.getSharedPreferences(Prefs.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("logincredential", "not-a-cipher-text").putString("gcmtoken", "t").commit();
        // The migration runs inside the constructor. No other call is needed.
        new AloApplicationPrefs(context);
        assertTrue(context.getSharedPreferences(Prefs.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
        // The old value can't be decrypted with the app's key, so the new credential is empty.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("app_login_credential", null));

        // Second path: the old credential sits in the default store, next to an unrelated key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("logincredential", "old").putString("other", "x").commit();
        new AloApplicationPrefs(context);
        // The unrelated key is gone as well, so migrating from the default store clears that store
        // apart from the new credential.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("other"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("logincredential"));
        // An undecryptable old value again turns into an empty credential, not a missing one.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("app_login_credential", null));
    }

    /** Before any auth response the default_rest_url setting reaches the local server. */
    @Test
    public void firstAuthCallUsesTheDefaultRestUrlAndAnEmptyStoredOneIsRefused() {
        try {
            // A fresh e-mail guarantees the server has never seen the user. toBlocking().first()
            // turns the Rx call into a synchronous one that rethrows the HTTP error here.
            new AuthIdApiCommand().id(TestApp.newEmail()).password("secret").pushToken("")
                    .buildApi().toBlocking().first();
            fail("an unknown user is refused");
        } catch (HttpException e) {
            // 401 is the server's answer for an unknown account. Getting any status at all proves
            // the default address was used.
            assertEquals(401, e.code());
        }

        // An endpoint type equal to TYPE_COUNT lies past the known types, and getApi returns null
        // for it.
        assertNull(RestApiFactory.get().getApi(RestApiEndpoint.TYPE_COUNT));
        // Once an address is stored, it takes precedence over the default, even when it is empty.
        AloApplicationPrefs.getPrefs().putString("app_rest_url", "");
        try {
            // With an empty stored address, getApi throws IllegalArgumentException rather than
            // returning a client.
            RestApiFactory.get().getApi(0);
            fail("an empty stored address is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Builds the expected set. Duplicate arguments collapse into one entry.
     */
    private static Set<String> uids(String... uids) {
        Set<String> set = new HashSet<>();
        for (String uid : uids) {
            set.add(uid);
        }
        return set;
    }

    /**
     * Drains the cursor from its current position, collects the uid column and closes the cursor,
     * so each query result can be read only once.
     */
    private static Set<String> read(Cursor c) {
        Set<String> set = new HashSet<>();
        while (c.moveToNext()) {
            set.add(c.getString(c.getColumnIndex("uid")));
        }
        c.close();
        return set;
    }
}
