/*
 * Drives the app's main screen under Robolectric against a local server, while other accounts are
 * created and act through plain HTTP calls to the server's REST API. Each UI test opens a freshly
 * signed-up main activity and sets up server-side relations with api. It then waits with
 * TestApp.await until pushed or refreshed state reaches the local database and the RecyclerView
 * rows. Next it clicks row and dialog buttons, and finally checks the relation on the server
 * through relation. mMain holds the opened activity so closeMain can tear it down after each test,
 * and sHttp is shared by every test once server has built it. Helpers find fragments, rows by
 * title text, dialogs by request code and tab badges by reflection.
 */
package com.zalleria.alo.apps;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.database.DataBase;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.FriendsListApiResponse;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.ui.adapter.FriendSearchableAdapter;
import com.zalleria.alo.ui.adapter.FriendSectionedAdapter;
import com.zalleria.alo.ui.adapter.HistoryBaseAdapter;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.ui.event.UrlCallClickEvent;
import com.zalleria.alo.ui.view.TabBarLayout;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import localserver.LocalServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 22 (friends, requests, search, Facebook friends), 27 (block list) and 32 (history), from
 * AloActivity against the local server; other users act through the server's REST API as their
 * own devices would.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /**
     * Shared by every api and http call, so it must exist before any test sends a request; set
     * once per class in server.
     */
    private static OkHttpClient sHttp;

    /** Another user of the server: uid and login credential. */
    static final class Account {
        /**
         * Used as the fid parameter when another account targets this user; credential is appended
         * as login_credential by api.
         */
        String uid;
        String credential;
    }

    /**
     * Set by open or directly in blockListUnblocks; JUnit builds a new instance per test, so it
     * stays null in a test that never opens the main screen and closeMain then does nothing.
     */
    private AloActivity mMain;

    @BeforeClass
    public static void server() {
        TestApp.server();
        // built once the server has written the truststore the JVM's TLS reads
        sHttp = new OkHttpClient();
    }

    /** The event bus and broadcast manager outlive a test; the main screen lets go of them. */
    @After
    public void closeMain() {
        if (mMain != null) {
            // Pause, stop and destroy run in lifecycle order so the activity ends destroyed, as a
            // real teardown would leave it.
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(mMain);
            instrumentation.callActivityOnStop(mMain);
            instrumentation.callActivityOnDestroy(mMain);
        }
    }

    private AloActivity open() {
        // Assigned in the same expression so closeMain always sees the activity a test is using.
        return mMain = TestApp.signUpAndOpenMain();
    }

    @Test
    public void friendListRequestsAndRowActions() throws Exception {
        AloActivity main = open();
        // Read from preferences, so it is only valid after open has signed the user up.
        Account me = me();
        Account asker = signUp("Asker");
        Account refused = signUp("Refused");
        Account pal = signUp("Pal");
        // each request's "friend" push refreshes the list (one at a time: a refresh cancels the one before it)
        for (Account a : new Account[]{asker, refused, pal}) {
            api(a, "v1/friend?do=request&fid=" + me.uid);
            // The wait also keeps requests apart, so each push's refresh finishes before the next
            // request is sent.
            TestApp.await("request stored", () -> db().getFriendType(a.uid) == FriendModel.STATE_REQUEST);
        }
        // three request rows and the friends tab's badge
        final RecyclerView list = friendList(main);
        // Rows are matched by title text among the currently attached children only.
        TestApp.await("request rows", () -> row(list, "Asker") != null && row(list, "Refused") != null
                && row(list, "Pal") != null);
        // Tab 0's badge text counts the three pending requests.
        assertEquals("3", badge(main, 0));

        // Two accepts and one refusal are clicked back to back, and a single wait below checks all
        // their outcomes.
        row(list, "Asker").findViewById(R.id.accept).performClick();
        row(list, "Pal").findViewById(R.id.accept).performClick();
        row(list, "Refused").findViewById(R.id.refuse).performClick();
        TestApp.await("accepted and rejected", () -> row(list, "Refused") == null
                && db().getFriendType(asker.uid) == FriendModel.STATE_NORMAL
                && db().getFriendType(pal.uid) == FriendModel.STATE_NORMAL);
        // Checked from the other account's side: the server lists me as normal for both accepted
        // users and lists no relation for the refused one.
        assertEquals("normal", relation(asker, me.uid));
        assertEquals("normal", relation(pal, me.uid));
        assertEquals(null, relation(refused, me.uid));

        // hide: the row's delete button asks first
        row(list, "Pal").findViewById(R.id.delete).performClick();
        // The delete button only shows a confirmation dialog; the positive button is what hides
        // the friend.
        clickDialogButton(main, FriendSectionedAdapter.POPUP_REQUEST_CODE_HIDE_FRIEND, AlertDialog.BUTTON_POSITIVE);
        TestApp.await("hidden", () -> row(list, "Pal") == null);
        // Hiding is recorded on my side of the relation and as STATE_HIDE locally.
        assertEquals("hide", relation(me, pal.uid));
        assertEquals(FriendModel.STATE_HIDE, db().getFriendType(pal.uid));

        // call a friend
        row(list, "Asker").findViewById(R.id.call).performClick();
        // Robolectric records started activities; this pops the intent the call button fired.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        // The extras decode back into a caller naming the tapped friend with the friend type.
        TargetChatCaller caller = TargetChatCaller.create(call.getExtras());
        assertEquals(asker.uid, caller.uid);
        assertEquals(TargetChatCaller.TYPE_FRIEND, caller.type);

        // a tap opens the profile
        row(list, "Asker").findViewById(R.id.friend_surface_container).performClick();
        // The profile is added under the tag "friend", and its args_uid argument names the tapped
        // user.
        TestApp.await("profile", () -> main.getSupportFragmentManager().findFragmentByTag("friend") != null);
        assertEquals(asker.uid, main.getSupportFragmentManager().findFragmentByTag("friend").getArguments()
                .getString("args_uid"));
    }

    @Test
    public void searchFiltersFriendsAsTheUserTypes() throws Exception {
        AloActivity main = open();
        Account me = me();
        // Amber and Bob become friends; Ambrose only receives a request from me, so he appears as
        // a sent request.
        makeFriends(me, signUp("Amber"));
        makeFriends(me, signUp("Bob"));
        api(me, "v1/friend?do=request&fid=" + signUp("Ambrose").uid);
        FriendsFragment friends = fragment(main, FriendsFragment.class);
        final RecyclerView list = friendList(main);
        // Forces a reload so the rows appear without waiting for a push.
        friends.onRefresh();
        TestApp.await("friends", () -> row(list, "Amber") != null && row(list, "Bob") != null);
        // The sectioned list has a header row titled "normal" above the friends.
        assertNotNull("section header", row(list, "normal"));

        // Page 0 is selected first so the friends page owns the search view that is typed into.
        page(main, 0);
        SearchView search = (SearchView) friends.getSinkEditText();
        // With submit set to false, the query filters as typing does; "amb" keeps Amber and
        // Ambrose but drops Bob, and the adapter becomes FriendSearchableAdapter.
        search.setQuery("amb", false);
        TestApp.await("filtered", () -> list.getAdapter() instanceof FriendSearchableAdapter && row(list, "Bob") == null);
        assertNotNull(row(list, "Amber"));
        // a user the app's user sent a request to is found too
        assertNotNull(row(list, "Ambrose"));
        // An empty query brings back the whole sectioned list.
        search.setQuery("", false);
        TestApp.await("whole list", () -> row(list, "Bob") != null);
        assertTrue(list.getAdapter() instanceof FriendSectionedAdapter);
    }

    @Test
    public void facebookFriendsAreLookedUpAndShown() throws Exception {
        // Example: a nanoTime of 123456789012 gives 123456789012 % 100000000 = 56789012, so the id
        // is "356789012"; this keeps ids distinct between runs.
        String facebookId = "3" + System.nanoTime() % 100000000L;
        // No account is passed, so no credential is appended; the auth answer supplies the new
        // user's uid and credential.
        Account fiona = account(api(null, "v1/auth?type=facebook&access_token=fb." + facebookId));
        // The display name lets the row be found by its title.
        api(fiona, "v1/profile/name_display?name_display=Fiona");

        AloActivity main = open();
        // the sign-in stand-in's token and the friends its Graph API reports
        System.setProperty("alo.signin.facebook.friends", facebookId);
        // The SDK's current token is set for the refresh below and reset to null in finally.
        AccessToken.setCurrentAccessToken(new AccessToken("fb.100001", "100001"));
        try {
            final RecyclerView list = friendList(main);
            fragment(main, FriendsFragment.class).onRefresh();
            TestApp.await("facebook friend", () -> row(list, "Fiona") != null);
            View row = row(list, "Fiona");
            // A row of this type shows the badge and the like point but hides the delete button.
            assertEquals(View.VISIBLE, row.findViewById(R.id.facebook_badge).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.like_point).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());
            assertEquals(FriendModel.STATE_FACEBOOK_FRIEND, db().getFriendType(fiona.uid));
        } finally {
            AccessToken.setCurrentAccessToken(null);
            System.clearProperty("alo.signin.facebook.friends");
        }
    }

    @Test
    public void historyListsRowsActsOnThemAndClears() throws Exception {
        AloActivity main = open();
        Account me = me();
        Account liker = signUp("Liker");
        Account asker = signUp("Asker");
        Account liked = signUp("Liked");
        api(liker, "v1/profile/counter?do=like&fid=" + me.uid);
        api(me, "v1/profile/counter?do=like&fid=" + liked.uid);
        api(asker, "v1/friend?do=request&fid=" + me.uid);
        api(asker, "v1/profile/counter?do=like&fid=" + me.uid);
        // the server's push of the request brings the asker into the friend table as a request
        TestApp.await("request stored", () -> db().getFriendType(asker.uid) == FriendModel.STATE_REQUEST);

        HistoryFragment history = fragment(main, HistoryFragment.class);
        // The history list lives in the history fragment's own view, not the friends list.
        final RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.history_list);
        history.onRefresh();
        // The "Welcome to Alo." row is an announcement shown alongside the server's items.
        TestApp.await("history rows", () -> row(list, "Liker") != null && row(list, "Asker") != null
                && row(list, "Liked") != null && row(list, "Welcome to Alo.") != null);
        // a like the user gave shows the sent-like icon
        assertNotNull(((TextView) row(list, "Liked").findViewById(R.id.subtitle)).getCompoundDrawables()[0]);

        // a stranger's row offers "add friend"
        View likerRow = row(list, "Liker");
        // On a stranger's row the add button asks first, and the positive answer sends a friend
        // request, which the server then lists as request_sent.
        assertEquals(View.VISIBLE, likerRow.findViewById(R.id.add).getVisibility());
        likerRow.findViewById(R.id.add).performClick();
        clickDialogButton(main, HistoryBaseAdapter.POPUP_REQUEST_CODE_ADD_FRIEND, AlertDialog.BUTTON_POSITIVE);
        TestApp.await("friend request sent", () -> "request_sent".equals(relation(me, liker.uid)));

        // a request's row offers "accept"; a friend's row then offers a call
        row(list, "Asker").findViewById(R.id.add).performClick();
        // The same add button on a request's row opens the accept dialog instead, identified by
        // its own request code.
        clickDialogButton(main, HistoryBaseAdapter.POPUP_REQUEST_CODE_ACCEPT_FRIEND, AlertDialog.BUTTON_POSITIVE);
        // Accepting makes the relation normal on the server and swaps the row's action to a call
        // button.
        TestApp.await("accepted", () -> "normal".equals(relation(me, asker.uid))
                && row(list, "Asker").findViewById(R.id.call).getVisibility() == View.VISIBLE);
        row(list, "Asker").findViewById(R.id.call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(asker.uid, TargetChatCaller.create(call.getExtras()).uid);

        // delete one item
        row(list, "Liker").findViewById(R.id.delete).performClick();
        // The delete acts at once with no dialog; the server's list dropping to 2 shows the
        // deletion reached it, and limit=20 exceeds the number of items.
        TestApp.await("item deleted", () -> row(list, "Liker") == null);
        assertEquals(2, api(me, "v1/history?do=list&limit=20").getAsJsonArray("list").size());

        // a row opens the profile
        row(list, "Asker").findViewById(R.id.history_surface_container).performClick();
        // The profile opened from history is tagged "history"; popping it afterwards returns to
        // the pager so the menu below is the history page's.
        TestApp.await("profile", () -> main.getSupportFragmentManager().findFragmentByTag("history") != null);
        assertEquals(asker.uid, main.getSupportFragmentManager().findFragmentByTag("history").getArguments()
                .getString("args_uid"));
        main.getSupportFragmentManager().popBackStackImmediate();

        // clear: the announcements stay
        page(main, 1);
        // Page 1 is the history page; page() rebuilt the options menu, and Menu.FIRST is its clear
        // item, which asks for confirmation.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        clickDialogButton(main, HistoryFragment.POPUP_REQUEST_CODE_CLEAR_HISTORY, AlertDialog.BUTTON_POSITIVE);
        TestApp.await("cleared", () -> row(list, "Asker") == null);
        // Announcements survive the clear, while the server's history list becomes empty.
        assertNotNull(row(list, "Welcome to Alo."));
        assertEquals(0, api(me, "v1/history?do=list&limit=20").getAsJsonArray("list").size());
    }

    @Test
    public void blockListUnblocks() throws Exception {
        // The controller is kept so the activity can be recreated later; mMain is set so teardown
        // covers it.
        ActivityController<AloActivity> controller = TestApp.signUpAndStartMain(TestApp.newEmail());
        AloActivity main = mMain = controller.get();
        Account me = me();
        Account pest = signUp("Pest");
        // The block is made on the server, and the refresh below brings it into the local table.
        api(me, "v1/friend?do=block&fid=" + pest.uid);
        fragment(main, FriendsFragment.class).onRefresh();
        TestApp.await("block stored", () -> db().getFriendType(pest.uid) == FriendModel.STATE_BLOCK);

        // More -> Settings -> block list
        page(main, 3);
        // Page 3 shows the settings shortcuts; grid position 2 opens the common settings screen,
        // from which the block list is opened.
        GridView grid = (GridView) fragment(main, SettingsFragment.class).getView()
                .findViewById(R.id.settings_shortcut_grid);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        TestApp.await("settings", () -> fragment(main, SettingCommonFragment.class) != null);
        fragment(main, SettingCommonFragment.class).getView().findViewById(R.id.block_list_container).performClick();
        TestApp.await("block list", () -> fragment(main, SettingBlockListFragment.class) != null);
        final RecyclerView list = (RecyclerView) fragment(main, SettingBlockListFragment.class).getView()
                .findViewById(R.id.block_list);
        TestApp.await("blocked row", () -> row(list, "Pest") != null);

        // Unblocking removes the row and leaves no relation on the server.
        row(list, "Pest").findViewById(R.id.btn_unblock).performClick();
        TestApp.await("row left", () -> row(list, "Pest") == null);
        assertEquals(null, relation(me, pest.uid));

        // a screen over the list, the activity recreated, the friend list loaded: the list still works
        RxEventFactory.get().post(new UrlCallClickEvent());
        TestApp.await("code screen", () -> fragment(main, SettingProfileUrlCallFragment.class) != null);
        // recreate rebuilds the activity with its restored fragments; mMain now points at the new
        // instance so teardown destroys it.
        AloActivity again = mMain = controller.recreate().get();
        api(me, "v1/friend?do=block&fid=" + pest.uid);
        fragment(again, FriendsFragment.class).onRefresh();
        TestApp.await("block stored again", () -> db().getFriendType(pest.uid) == FriendModel.STATE_BLOCK);
        // Popping the code screen gives the restored block list a view again, which fragment()
        // requires before it returns a match.
        again.getSupportFragmentManager().popBackStackImmediate();
        final RecyclerView restored = (RecyclerView) fragment(again, SettingBlockListFragment.class).getView()
                .findViewById(R.id.block_list);
        TestApp.await("blocked row again", () -> row(restored, "Pest") != null);
        row(restored, "Pest").findViewById(R.id.btn_unblock).performClick();
        TestApp.await("row left again", () -> row(restored, "Pest") == null);
    }

    @Test
    public void friendListSyncsChangesSinceTheStoredTimestamp() throws Exception {
        AloActivity main = open();
        Account me = me();
        Account pal = signUp("Pal");
        makeFriends(me, pal);
        final RecyclerView list = friendList(main);
        fragment(main, FriendsFragment.class).onRefresh();
        TestApp.await("friend", () -> row(list, "Pal") != null);
        // After a full sync, the stored timestamp equals the one the server returns for
        // timestamp=0.
        long stored = AloApplicationPrefs.getPrefs().getLong("timestamp_friend_list", 0);
        assertEquals(api(me, "v1/friend?timestamp=0").getAsJsonObject("result").get("timestamp").getAsLong(), stored);

        // the next sync (the request's push) asks only for changes since then: the new request comes, while
        // the friend, unchanged on the server, is not sent again (its local row, marked gone here, stays gone)
        db().insertFriend(new FriendModel(pal.uid, "Pal", 0, 0, FriendModel.STATE_ERROR));
        // The request's push starts a sync that should send only changes after the stored
        // timestamp.
        Account asker = signUp("Asker");
        api(asker, "v1/friend?do=request&fid=" + me.uid);
        TestApp.await("request", () -> row(list, "Asker") != null);
        // Pal was rewritten locally as STATE_ERROR and is not sent again, so his row stays absent.
        assertEquals(null, row(list, "Pal"));
        assertTrue(AloApplicationPrefs.getPrefs().getLong("timestamp_friend_list", 0) > stored);
    }

    @Test
    public void requestFromAKnownUserIsCollectedForAcceptUnlessBlocked() {
        // Gson parses strings leniently, so the unquoted keys and values are accepted; "known" is
        // both normal and requested, "blocked" is both blocked and requested, and "new" is only
        // requested.
        String json = "{success:true,result:{timestamp:5,"
                + "normal:[{uid:known,name_display:K}],block:[{uid:blocked,name_display:B}],"
                + "request:[{uid:known,name_display:K},{uid:blocked,name_display:B},{uid:new,name_display:N}]}}";
        FriendsListApiResponse response = new Gson().fromJson(json, FriendsListApiResponse.class).build();
        // Only the already-known user is collected for auto-accept; the blocked one is skipped and
        // the new one stays a request.
        assertEquals(Collections.singletonList("known"), response.getAcceptFriendList());
        assertEquals(FriendModel.STATE_NORMAL, response.getFriendModels().get("known").getState());
        assertEquals(FriendModel.STATE_BLOCK, response.getFriendModels().get("blocked").getState());
        assertEquals(FriendModel.STATE_REQUEST, response.getFriendModels().get("new").getState());
        // build stores the response's timestamp, 5, as the friend-list sync point.
        assertEquals(5, AloApplicationPrefs.getPrefs().getLong("timestamp_friend_list", 0));
    }

    // ---- helpers

    /** Selects a page of the main screen, as its tab does. */
    private static void page(AloActivity main, int index) {
        ((ViewPager) main.findViewById(R.id.content_pager)).setCurrentItem(index, false);
        // Rebuilds the options menu for the new page, and idling the looper runs the work the
        // switch posted.
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
    }

    /** The attached fragment of the given type, searched through child fragment managers too. */
    private static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        // Starts the depth-first search at the activity's top-level fragment manager.
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            // Only fragments with a view count as a match, so a fragment on the back stack whose
            // view was destroyed is skipped while its type is still searched below it.
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            // Child managers are only searched for added fragments; the first match in fragment
            // order wins.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The signed-in user of the app. */
    private static Account me() {
        Account a = new Account();
        // Both values come from preferences written at sign-in, and are empty strings when absent.
        a.uid = AloApplicationPrefs.getPrefs().getString("user_info_uid", "");
        a.credential = AloApplicationPrefs.getPrefs().getString("app_login_credential", "");
        return a;
    }

    private static DataBase db() {
        return AloSoftFactory.get().getDataBase();
    }

    /** The owner's relation to uid on the server (normal, hide, block, request, request_sent), or null. */
    private static String relation(Account owner, String uid) throws Exception {
        // Asks for the full list (timestamp=0) each time; the first state array, in the order
        // below, that holds uid wins.
        JsonObject result = api(owner, "v1/friend?timestamp=0").getAsJsonObject("result");
        for (String state : new String[]{"normal", "hide", "block", "request", "request_sent"}) {
            for (JsonElement e : result.getAsJsonArray(state)) {
                if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                    return state;
                }
            }
        }
        return null;
    }

    /** The badge text of a tab, or null when it is hidden. */
    @SuppressWarnings("unchecked")
    private static String badge(AloActivity main, int tab) throws Exception {
        TabBarLayout bar = (TabBarLayout) main.findViewById(R.id.tabbar);
        // The tab models and badge text are private, so reflection reads them; this depends on the
        // field names mModels and mBadgeTitle.
        java.lang.reflect.Field models = TabBarLayout.class.getDeclaredField("mModels");
        models.setAccessible(true);
        TabBarLayout.Model model = ((List<TabBarLayout.Model>) models.get(bar)).get(tab);
        java.lang.reflect.Field title = TabBarLayout.Model.class.getDeclaredField("mBadgeTitle");
        title.setAccessible(true);
        return model.isBadgeShowed() ? (String) title.get(model) : null;
    }

    /** Clicks a button of the dialog fragment the app shows last. */
    private static void clickDialogButton(AppCompatActivity activity, int requestCode, int which) {
        // Waits until the dialog shows; idling afterwards lets the click's work run before the
        // caller goes on.
        TestApp.await("dialog", () -> dialog(activity, requestCode) != null);
        ((AlertDialog) dialog(activity, requestCode).getDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The dialog of requestCode shown last (push notices may open over it at any time). */
    private static DialogFragment dialog(AppCompatActivity activity, int requestCode) {
        // Scans in fragment manager order and keeps the last showing dialog whose request_code
        // argument matches, so a push notice opened on top does not get the click.
        DialogFragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()
                    && f.getArguments() != null && f.getArguments().getInt("request_code") == requestCode) {
                last = (DialogFragment) f;
            }
        }
        return last;
    }

    private static RecyclerView friendList(AloActivity activity) {
        // Assumes the friends fragment currently has a view; otherwise fragment() returns null and
        // this throws.
        return (RecyclerView) fragment(activity, FriendsFragment.class).getView().findViewById(R.id.friend_list);
    }

    /** The row (item view) whose title is name, or null. */
    private static View row(RecyclerView list, String name) {
        // Rows scrolled off screen are not children, so they are not found; contentEquals compares
        // the title's CharSequence with the name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Account signUp(String displayName) throws Exception {
        // Signs up with a fresh email and a fixed password through a form POST, then sets the
        // display name so rows can be found by title.
        Account a = account(http(new Request.Builder().url(LocalServer.start().restUrl() + "v1/users")
                .post(new FormBody.Builder().add("id", TestApp.newEmail()).add("password", "secret1").build())));
        api(a, "v1/profile/name_display?name_display=" + displayName);
        return a;
    }

    /** The account of an auth answer. */
    private static Account account(JsonObject auth) {
        Account a = new Account();
        // Both values come from the auth answer: the credential at the top level and the uid
        // inside user_info.
        a.credential = auth.get("login_credential").getAsString();
        a.uid = auth.getAsJsonObject("user_info").get("uid").getAsString();
        return a;
    }

    private static void makeFriends(Account a, Account b) throws Exception {
        // A request from a followed by an accept from b leaves both as normal friends on the
        // server.
        api(a, "v1/friend?do=request&fid=" + b.uid);
        api(b, "v1/friend?do=accept&fid=" + a.uid);
    }

    /** GET on the REST host, with the account's credential when there is one. */
    private static JsonObject api(Account a, String pathAndQuery) throws Exception {
        // Example: "v1/friend?timestamp=0" gains "&login_credential=…", while "v1/users" would
        // gain "?login_credential=…"; with no account nothing is added.
        String credential = a == null ? "" : (pathAndQuery.contains("?") ? "&" : "?") + "login_credential=" + a.credential;
        return http(new Request.Builder().url(LocalServer.start().restUrl() + pathAndQuery + credential));
    }

    private static JsonObject http(Request.Builder request) throws Exception {
        // try-with-resources closes the response; the body must be a JSON object or
        // getAsJsonObject throws.
        try (Response response = sHttp.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
