package com.zalleria.alo.apps;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.database.DataBase;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.TargetChatCaller;
import com.zalleria.alo.ui.view.TabBarLayout;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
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

    private static final OkHttpClient HTTP = new OkHttpClient();

    /** Another user of the server: uid and login credential. */
    static final class Account {
        String uid;
        String credential;
    }

    @BeforeClass
    public static void server() {
        TestApp.server();
    }

    @Test
    public void friendListRequestsAndRowActions() throws Exception {
        AloActivity main = TestApp.signUpAndOpenMain();
        Account me = me();
        Account asker = signUp("Asker");
        Account refused = signUp("Refused");
        Account pal = signUp("Pal");
        for (Account a : new Account[]{asker, refused, pal}) {
            api(a, "v1/friend?do=request&fid=" + me.uid);
        }
        // the pushes refresh the list: three request rows and the friends tab's badge
        final RecyclerView list = friendList(main);
        TestApp.await("request rows", () -> row(list, "Asker") != null && row(list, "Refused") != null
                && row(list, "Pal") != null);
        assertEquals("3", badge(main, 0));

        row(list, "Asker").findViewById(R.id.accept).performClick();
        row(list, "Pal").findViewById(R.id.accept).performClick();
        row(list, "Refused").findViewById(R.id.refuse).performClick();
        TestApp.await("accepted and rejected", () -> row(list, "Refused") == null
                && db().getFriendType(asker.uid) == FriendModel.STATE_NORMAL
                && db().getFriendType(pal.uid) == FriendModel.STATE_NORMAL);
        assertEquals("normal", relation(asker, me.uid));
        assertEquals("normal", relation(pal, me.uid));
        assertEquals(null, relation(refused, me.uid));

        // hide: the row's delete button asks first
        row(list, "Pal").findViewById(R.id.delete).performClick();
        clickDialogButton(main, AlertDialog.BUTTON_POSITIVE);
        TestApp.await("hidden", () -> row(list, "Pal") == null);
        assertEquals("hide", relation(me, pal.uid));
        assertEquals(FriendModel.STATE_HIDE, db().getFriendType(pal.uid));

        // call a friend
        row(list, "Asker").findViewById(R.id.call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        TargetChatCaller caller = TargetChatCaller.create(call.getExtras());
        assertEquals(asker.uid, caller.uid);
        assertEquals(TargetChatCaller.TYPE_FRIEND, caller.type);

        // a tap opens the profile
        row(list, "Asker").findViewById(R.id.friend_surface_container).performClick();
        TestApp.await("profile", () -> main.getSupportFragmentManager().findFragmentByTag("friend") != null);
        assertEquals(asker.uid, main.getSupportFragmentManager().findFragmentByTag("friend").getArguments()
                .getString("args_uid"));
    }

    // ---- helpers

    /** The signed-in user of the app. */
    private static Account me() {
        Account a = new Account();
        a.uid = AloApplicationPrefs.getPrefs().getString("user_info_uid", "");
        a.credential = AloApplicationPrefs.getPrefs().getString("app_login_credential", "");
        return a;
    }

    private static DataBase db() {
        return AloSoftFactory.get().getDataBase();
    }

    /** The owner's relation to uid on the server (normal, hide, block, request, request_sent), or null. */
    private static String relation(Account owner, String uid) throws Exception {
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
        java.lang.reflect.Field models = TabBarLayout.class.getDeclaredField("mModels");
        models.setAccessible(true);
        TabBarLayout.Model model = ((List<TabBarLayout.Model>) models.get(bar)).get(tab);
        java.lang.reflect.Field title = TabBarLayout.Model.class.getDeclaredField("mBadgeTitle");
        title.setAccessible(true);
        return model.isBadgeShowed() ? (String) title.get(model) : null;
    }

    /** Clicks a button of the dialog fragment the app shows. */
    private static void clickDialogButton(AppCompatActivity activity, int which) {
        TestApp.await("dialog", () -> dialog(activity) != null);
        ((AlertDialog) dialog(activity).getDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment dialog(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    private static RecyclerView friendList(AloActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FriendsFragment) {
                return (RecyclerView) f.getView().findViewById(R.id.friend_list);
            }
        }
        throw new AssertionError("no FriendsFragment");
    }

    /** The row (item view) whose title is name, or null. */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Account signUp(String displayName) throws Exception {
        String email = TestApp.newEmail();
        JsonObject o = post("v1/users", new FormBody.Builder().add("id", email).add("password", "secret1")
                .add("id_type", "email").build());
        Account a = new Account();
        a.credential = o.get("login_credential").getAsString();
        a.uid = o.getAsJsonObject("user_info").get("uid").getAsString();
        api(a, "v1/profile/name_display?name_display=" + displayName);
        return a;
    }

    private static void makeFriends(Account a, Account b) throws Exception {
        api(a, "v1/friend?do=request&fid=" + b.uid);
        api(b, "v1/friend?do=accept&fid=" + a.uid);
    }

    /** GET on the REST host with the account's credential. */
    static JsonObject api(Account a, String pathAndQuery) throws Exception {
        String sep = pathAndQuery.contains("?") ? "&" : "?";
        Request request = new Request.Builder()
                .url(LocalServer.start().restUrl() + pathAndQuery + sep + "login_credential=" + a.credential).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private static JsonObject post(String path, FormBody body) throws Exception {
        Request request = new Request.Builder().url(LocalServer.start().restUrl() + path).post(body).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
