package com.zalleria.alo.apps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.LocalBillingService;
import com.google.gson.JsonParser;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.inapp.InAppModule;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.ui.view.SpinnerTextView;
import com.zalleria.alo.util.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More tab's jobs: local settings and sign-out, matching filters and their star/ticket gates,
 * the ticket store, the star store with billing, share, rate and help.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void server() {
        TestApp.server();
    }

    @Test
    public void localSettingsAndSignOut() throws Exception {
        AloActivity main = openMain();
        String credential = prefs().getString("app_login_credential", "");
        gridClick(more(main), 2);
        View common = shown(main, SettingCommonFragment.class).getView();

        Switch notification = common.findViewById(R.id.notification_switch);
        assertTrue(notification.isChecked());
        notification.performClick();
        assertFalse(prefs().getBoolean("options_notification", true));
        assertFalse(notification.isChecked());
        common.findViewById(R.id.auto_slide_switch).performClick();
        assertFalse(prefs().getBoolean("auto_slide", true));

        common.findViewById(R.id.logout_container).performClick();
        button(main, AlertDialog.BUTTON_POSITIVE);
        Intent welcome = awaitStarted(main);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // prefs and cached shop data are gone; the server no longer knows the credential
        assertEquals("", prefs().getString("app_login_credential", ""));
        assertTrue(prefs().getBoolean("options_notification", true));
        assertFalse(MediaContentManager.get().hasTicketShopInfo());
        assertEquals(401, serverGet("v1/inventory/star", credential).code);
    }

    @Test
    public void matchingFiltersAreStoredForTheRandomChat() {
        AloActivity main = openMain();
        gridClick(more(main), 1);
        ListView rows = shown(main, SettingParamsFragment.class).getView().findViewById(R.id.prefs_list);
        TestApp.await("filter rows", () -> rows.getAdapter() != null);
        assertEquals(7, rows.getAdapter().getCount());
        // the inline gender group (row 1)
        RadioGroup inline = row(rows, 1).findViewById(R.id.gender_radio_group);
        inline.getChildAt(1).performClick();
        assertEquals("Male", prefs().getString("matching_gender", ""));

        row(rows, 0).performClick();
        View gender = shown(main, SettingGenderFragment.class).getView();
        TestApp.await("gender choices", () -> ((RadioGroup) gender.findViewById(R.id.radio_group)).getChildCount() == 3);
        assertEquals(2, ((ListView) gender.findViewById(R.id.ticket_list)).getAdapter().getCount());
        ((RadioGroup) gender.findViewById(R.id.radio_group)).getChildAt(2).performClick();
        back(main);

        row(rows, 3).performClick();
        RadioGroup ages = shown(main, SettingAgeFragment.class).getView().findViewById(R.id.radio_group);
        TestApp.await("age choices", () -> ages.getChildCount() == 4);
        ages.getChildAt(1).performClick();
        back(main);

        row(rows, 2).performClick();
        ListView regions = shown(main, SettingRegionFragment.class).getView().findViewById(R.id.preference_list);
        TestApp.await("regions", () -> regions.getAdapter() != null);
        row(regions, 3).performClick();
        row(regions, 4).performClick();
        back(main);

        row(rows, 5).performClick();
        ListView languages = shown(main, SettingLanguageFragment.class).getView().findViewById(R.id.prefs_list);
        TestApp.await("languages", () -> languages.getAdapter() != null);
        row(languages, 1).performClick();
        row(languages, 2).performClick();
        back(main);

        row(rows, 4).performClick();
        shown(main, SettingInterestsFragment.class).getView().findViewById(R.id.interest_add_btn).performClick();
        View editor = shown(main, SettingInterestEditorFragment.class).getView();
        ((EditText) editor.findViewById(R.id.interest_input)).setText(" Rock Music");
        editor.findViewById(R.id.add_interest_button).performClick();
        ListView suggested = editor.findViewById(R.id.recommend_interest_list);
        TestApp.await("suggestions", () -> suggested.getAdapter() != null);
        String keyword = (String) suggested.getAdapter().getItem(0);
        row(suggested, 0).performClick();
        back(main);
        ListView interests = shown(main, SettingInterestsFragment.class).getView().findViewById(R.id.interest_list);
        assertEquals(2, interests.getAdapter().getCount());
        ((CheckBox) row(interests, 0).findViewById(R.id.checkbox_interest)).performClick();

        assertEquals("Female", prefs().getString("matching_gender", ""));
        assertEquals("18-24", prefs().getString("matching_age", ""));
        assertEquals("Korea/Japan", prefs().getString("matching_region", ""));
        assertEquals("English/Korean", prefs().getString("matching_language", ""));
        RandomChatSpec spec = RandomChatSpec.newSpec(ChatSoftService.get());
        assertEquals("\"female\"", spec.getGenderToJson().toString());
        assertEquals("{\"min\":18,\"max\":24}", spec.getAgeToJson().toString());
        assertEquals("{\"type\":\"include\",\"value\":[\"KR\",\"JP\"]}", spec.getRegionToJson().toString());
        assertEquals("[\"" + keyword + "\"]", spec.getInterestToJson().toString());

        // the Discover page's gender button opens the same choice in QuickInterestActivity
        TestApp.await("ticket shop loaded", () -> MediaContentManager.get().hasTicketShopInfo());
        main.findViewById(R.id.gender_shortcut_button).performClick();
        Intent quick = awaitStarted(main);
        QuickInterestActivity activity = Robolectric.buildActivity(QuickInterestActivity.class, quick).setup().get();
        RadioGroup genders = shown(activity, SettingGenderFragment.class).getView().findViewById(R.id.radio_group);
        TestApp.await("gender choices", () -> genders.getChildCount() == 3);
        assertEquals(2, genders.getCheckedRadioButtonId());
        genders.getChildAt(1).performClick();
        assertEquals("Male", prefs().getString("matching_gender", ""));
    }

    /** Tickets bought with stars, then the gates: 0 stars leaves only ticket-covered filters open. */
    @Test
    public void ticketStoreOpensFiltersAndGatesHold() throws Exception {
        AloActivity main = openMain();
        String credential = prefs().getString("app_login_credential", "");
        gridClick(more(main), 1);
        ListView rows = shown(main, SettingParamsFragment.class).getView().findViewById(R.id.prefs_list);
        TestApp.await("filter rows", () -> rows.getAdapter() != null);
        row(rows, 6).performClick();
        View store = shown(main, TicketStoreFragment.class).getView();
        ListView tickets = store.findViewById(R.id.ticket_list);
        TestApp.await("tickets", () -> tickets.getAdapter() != null);
        assertEquals(6, tickets.getAdapter().getCount());
        assertEquals("100", ((TextView) store.findViewById(R.id.star_coin)).getText().toString());

        buyTicket(main, tickets, 1);        // gender, 7 days, 50 stars
        TestApp.await("gender ticket", () -> prefs().getInt("star_coin", -1) == 50);
        assertEquals(View.VISIBLE, row(tickets, 1).findViewById(R.id.item_end_time).getVisibility());
        buyTicket(main, tickets, 3);        // region, 7 days, 50 stars
        TestApp.await("region ticket", () -> prefs().getInt("star_coin", -1) == 0);
        assertEquals("0", ((TextView) store.findViewById(R.id.star_coin)).getText().toString());
        Response inventory = serverGet("v1/inventory2", credential);
        assertTrue(inventory.body.contains("\"subject\":\"gender\"") && inventory.body.contains("\"subject\":\"region\""));

        buyTicket(main, tickets, 4);        // age, 1 day: not enough stars
        TestApp.await("not enough stars", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("age ticket"));
        assertEquals(0, Integer.parseInt(serverGet("v1/inventory/star", credential).json("star")));
        back(main);

        // gender: the unexpired ticket opens the choice although there are no stars
        row(rows, 0).performClick();
        RadioGroup genders = shown(main, SettingGenderFragment.class).getView().findViewById(R.id.radio_group);
        TestApp.await("gender choices", () -> genders.getChildCount() == 3);
        genders.getChildAt(2).performClick();
        assertEquals("Female", prefs().getString("matching_gender", ""));
        back(main);

        // age: no ticket, no stars: refused, the choice goes back to the free one
        row(rows, 3).performClick();
        RadioGroup ages = shown(main, SettingAgeFragment.class).getView().findViewById(R.id.radio_group);
        TestApp.await("age choices", () -> ages.getChildCount() == 4);
        ages.getChildAt(1).performClick();
        assertEquals(main.getString(R.string.enoughstar_popup), message(main));
        assertEquals("All ages", prefs().getString("matching_age", ""));
        assertEquals(0, ages.getCheckedRadioButtonId());
        button(main, AlertDialog.BUTTON_NEGATIVE);
        back(main);

        // region: a ticket that has expired since it was loaded no longer opens the paid rows
        MediaContentManager.get().getInventoryTicketInfo().put("region", System.currentTimeMillis() - 1000);
        row(rows, 2).performClick();
        ListView regions = shown(main, SettingRegionFragment.class).getView().findViewById(R.id.preference_list);
        TestApp.await("regions", () -> regions.getAdapter() != null);
        row(regions, 3).performClick();
        assertEquals(main.getString(R.string.enoughstar_popup), message(main));
        assertEquals("Worldwide", prefs().getString("matching_region", ""));
        button(main, AlertDialog.BUTTON_NEGATIVE);
        back(main);

        // language: the first two rows are free, later ones need stars (there is no ticket)
        row(rows, 5).performClick();
        ListView languages = shown(main, SettingLanguageFragment.class).getView().findViewById(R.id.prefs_list);
        TestApp.await("languages", () -> languages.getAdapter() != null);
        row(languages, 1).performClick();
        assertEquals("English", prefs().getString("matching_language", ""));
        row(languages, 2).performClick();
        assertEquals(main.getString(R.string.enoughstar_popup), message(main));
        assertEquals("All languages", prefs().getString("matching_language", ""));
    }

    /**
     * The star shop: an unpaid store answer ends without stars; a paid one (set by the test) is
     * verified by the server, credited and consumed; a purchase left unconsumed is handled at the
     * next start; each purchase is credited once.
     */
    @Test
    public void starStoreBuysStarsThroughBilling() throws Exception {
        AloActivity main = openMain();
        String credential = prefs().getString("app_login_credential", "");
        itemClick(more(main).getView().findViewById(R.id.settings_quick_list), 2);
        StarStoreFragment store = shown(main, StarStoreFragment.class);
        TestApp.await("star products", () -> store.getListAdapter().getCount() == 3);
        assertEquals("100", ((TextView) store.getView().findViewById(R.id.star_coin)).getText().toString());

        // unpaid: the store answers "user canceled"
        buyStars(store, 0);
        TestApp.await("billing message", () -> logged("In-app billing error: Unable to buy item, Error response: 1:User Canceled"));
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertEquals("100", serverGet("v1/inventory/star", credential).json("star"));

        // paid: the flow's screen answers with the purchase
        Intent answer = buyPaid(main, store, 0, "signature-1");
        main.onActivityResult(InAppModule.ACTION_BILLING, Activity.RESULT_OK, answer);
        TestApp.await("stars credited", () -> prefs().getInt("star_coin", 0) == 200);
        TestApp.await("purchase consumed", () -> owned(main).isEmpty());
        assertEquals("200", ((TextView) store.getView().findViewById(R.id.star_coin)).getText().toString());
        assertEquals("200", serverGet("v1/inventory/star", credential).json("star"));
        // the same answer again is refused by the server
        main.onActivityResult(InAppModule.ACTION_BILLING, Activity.RESULT_OK, answer);
        TestApp.await("refused again", () -> logged("<InAppDeveloperPayloadApiResponse> onError(): code 400"));
        assertEquals("200", serverGet("v1/inventory/star", credential).json("star"));

        // paid, but the app never gets the answer: the next start finds and credits the purchase
        Intent lost = buyPaid(main, store, 1, "signature-2");
        assertEquals(1, owned(main).size());
        Robolectric.buildActivity(AloActivity.class, main.getIntent()).setup();
        TestApp.await("unconsumed purchase credited", () -> owned(main).isEmpty()
                && serverGet("v1/inventory/star", credential).json("star").equals("750"));
        main.onActivityResult(InAppModule.ACTION_BILLING, Activity.RESULT_OK, lost);
        TestApp.await("late answer refused", () -> countLogged("<InAppDeveloperPayloadApiResponse> onError(): code 400") == 2);
        assertEquals("750", serverGet("v1/inventory/star", credential).json("star"));
    }

    @Test
    public void shareRateAndHelp() {
        AloActivity main = openMain();
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        pm.addResolveInfoForIntent(send, resolveInfo("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"));
        pm.addResolveInfoForIntent(send, resolveInfo("com.google.android.gm", "com.google.android.gm.ComposeActivityGmailExternal"));
        SettingsFragment more = more(main);

        gridClick(more, 6);
        Intent chooser = awaitStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + main.getPackageName()));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.google.android.gm", ((Intent) others[0]).getPackage());

        gridClick(more, 5);
        Intent rate = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());

        gridClick(more, 7);
        Intent help = awaitStarted(main);
        SettingsCsCenterActivity cs = Robolectric.buildActivity(SettingsCsCenterActivity.class, help).setup().get();
        assertEquals("https://support.example/", shadowOf((WebView) cs.findViewById(R.id.cs_web_view)).getLastLoadedUrl());
    }

    // ---- helpers ----

    private static Prefs prefs() {
        return SoftFactory.get().getApplicationPrefs();
    }

    private static void back(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
    }

    /** A row of a list as its adapter makes it (with the app's listeners). */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void buyTicket(FragmentActivity activity, ListView tickets, int position) {
        row(tickets, position).performClick();
        button(activity, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps a star product, after the store's 2-second tap guard. */
    private static void buyStars(StarStoreFragment store, int position) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        ListView list = store.getListView();
        list.performItemClick(row(list, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps a star product with the store set to sell it (the test's billing hook); returns the
     * Intent the purchase flow started: the store's screen, which carries its answer.
     */
    private static Intent buyPaid(AloActivity main, StarStoreFragment store, int position, String signature) {
        ShadowActivity.IntentSenderRequest before = shadowOf(main).getLastIntentSenderRequest();
        LocalBillingService.payNextPurchase(signature);
        buyStars(store, position);
        TestApp.await("purchase screen", () -> shadowOf(main).getLastIntentSenderRequest() != before);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(InAppModule.ACTION_BILLING, request.requestCode);
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    private static List<String> owned(AloActivity main) throws Exception {
        return LocalBillingService.get(main).getPurchases(3, main.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private static boolean logged(String message) {
        return countLogged(message) > 0;
    }

    private static int countLogged(String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(message)) n++;
        }
        return n;
    }

    private static ResolveInfo resolveInfo(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        return info;
    }

    private static Intent awaitStarted(FragmentActivity activity) {
        Intent[] started = new Intent[1];
        TestApp.await("started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static final class Response {
        int code;
        String body;

        String json(String field) {
            return JsonParser.parseString(body).getAsJsonObject().get(field).getAsString();
        }
    }

    /** A GET of the local server's REST API, as the given user. */
    private static Response serverGet(String path, String credential) throws Exception {
        URL url = new URL(LocalServer.start().restUrl() + path + "?login_credential=" + credential);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        Response r = new Response();
        r.code = c.getResponseCode();
        try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return r;
    }

    /** Signs up a fresh user through the launcher and opens the main screen. */
    private static AloActivity openMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        TestApp.await("login form", () -> welcome.getSupportFragmentManager().findFragmentByTag("login") != null);
        welcome.getSupportFragmentManager().findFragmentByTag("login").getView()
                .findViewById(R.id.signup_button).performClick();
        TestApp.await("sign-up form", () -> welcome.getSupportFragmentManager().findFragmentByTag("signup") != null
                && welcome.getSupportFragmentManager().findFragmentByTag("signup").getView() != null);
        View form = welcome.getSupportFragmentManager().findFragmentByTag("signup").getView();
        ((EditText) form.findViewById(R.id.email)).setText(TestApp.newEmail());
        ((EditText) form.findViewById(R.id.password)).setText("secret12");
        ((SpinnerTextView) form.findViewById(R.id.birth_year)).setSelection(10);
        ((SpinnerTextView) form.findViewById(R.id.gender)).setSelection(0);
        form.findViewById(R.id.signup_button).performClick();
        final Intent[] started = new Intent[1];
        TestApp.await("main screen started", () -> {
            started[0] = shadowOf(welcome).getNextStartedActivity();
            return started[0] != null;
        });
        AloActivity main = Robolectric.buildActivity(AloActivity.class, started[0]).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the More tab and returns the More screen. */
    private static SettingsFragment more(AloActivity main) {
        View tabs = main.findViewById(R.id.tabbar);
        float x = tabs.getWidth() * 7 / 8f;
        float y = tabs.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.await("more page", () -> main.getCurrentPage() == 3
                && main.getSupportFragmentManager().findFragmentById(R.id.settings_main_content_container) != null);
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.settings_main_content_container);
    }

    private static void gridClick(SettingsFragment more, int position) {
        itemClick(more.getView().findViewById(R.id.settings_shortcut_grid), position);
    }

    private static void itemClick(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** The fragment shown in the sub-settings container, once it is of the given type and has its view. */
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        TestApp.await(type.getSimpleName(), () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
            return type.isInstance(f) && f.getView() != null;
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.settings_content_container));
    }

    /** The dialog the app shows last (a dialog fragment of com.avast.android.dialogs). */
    private static AlertDialog dialog(FragmentActivity activity) {
        AlertDialog[] shown = new AlertDialog[1];
        TestApp.await("dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    shown[0] = (AlertDialog) ((DialogFragment) f).getDialog();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static String message(FragmentActivity activity) {
        return ((TextView) dialog(activity).findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(FragmentActivity activity, int which) {
        dialog(activity).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}
