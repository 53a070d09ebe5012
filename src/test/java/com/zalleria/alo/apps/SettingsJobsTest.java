/*
 * Exercises the More tab under Robolectric against the local server. Each test signs up a fresh
 * user, then reaches screens by tapping the tab bar, grid cells and list rows, and checks the
 * resulting prefs, server state, started intents and dialogs. Fragment transactions and server
 * calls finish asynchronously, so most actions are followed by idling the main looper or by
 * TestApp.await polling for a fragment, adapter, dialog or started intent. Sub-screens are looked
 * up in settings_content_container, dialogs among the activity's dialog fragments, and purchases
 * through LocalBillingService, whose payNextPurchase hook makes the next purchase paid.
 */
package com.zalleria.alo.apps;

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
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.inapp.InAppModule;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.network.RandomChatSpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import localserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More tab's jobs: local settings and sign-out, matching filters with their star and ticket
 * gates, the ticket store, the star store with billing, and share, rate and help.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Starts the local server once for the whole class, before any test signs up.
     */
    @BeforeClass
    public static void server() {
        TestApp.server();
    }

    @Test
    public void localSettingsAndSignOut() throws Exception {
        String email = TestApp.newEmail();
        AloActivity main = TestApp.signUpAndOpenMain(email);
        // The intent this shortcut starts is kept and launched only at the end, after signing out
        // and logging back in.
        main.findViewById(R.id.gender_shortcut_button).performClick();
        Intent gender = awaitStarted(main);
        // Saved before sign-out so that afterwards the server can be asked whether it still
        // accepts this credential.
        String credential = pref("app_login_credential");
        // Grid cell 2 opens the common settings screen with the notification and auto-slide
        // switches.
        View common = open(main, more(main).getView().findViewById(R.id.settings_shortcut_grid), 2, SettingCommonFragment.class);
        Switch notification = common.findViewById(R.id.notification_switch);
        assertTrue(notification.isChecked());
        notification.performClick();
        assertFalse(notification.isChecked());
        // Read with default true, so a false result proves the key was stored as false, not merely
        // missing.
        assertFalse(SoftFactory.get().getApplicationPrefs().getBoolean("options_notification", true));
        common.findViewById(R.id.auto_slide_switch).performClick();
        assertFalse(SoftFactory.get().getApplicationPrefs().getBoolean("auto_slide", true));

        common.findViewById(R.id.logout_container).performClick();
        // Confirms the logout dialog with its positive button.
        button(main, AlertDialog.BUTTON_POSITIVE);
        Intent welcome = awaitStarted(main);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // prefs and cached shop data are gone; the server no longer knows the credential
        assertEquals("", pref("app_login_credential"));
        // Read with default true, so true here means the stored false was removed or reset by
        // sign-out.
        assertTrue(SoftFactory.get().getApplicationPrefs().getBoolean("options_notification", true));
        assertFalse(MediaContentManager.get().hasTicketShopInfo());
        // restGet returns null on any non-200 reply, so null means the server refused the old
        // credential.
        assertNull(restGet("v1/inventory/star", credential));

        // logged in again, the ready page's gender choice opens before the ticket shop is back
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        TestApp.await("login form", () -> again.getSupportFragmentManager().findFragmentByTag("login") != null);
        ((EditText) again.findViewById(R.id.email)).setText(email);
        ((EditText) again.findViewById(R.id.password)).setText(TestApp.PASSWORD);
        again.findViewById(R.id.login_button).performClick();
        assertEquals(AloActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
        assertFalse(MediaContentManager.get().hasTicketShopInfo());
        // The gender intent saved before sign-out now builds QuickInterestActivity, which must
        // stay open even though the ticket shop info has not loaded yet.
        assertFalse(Robolectric.buildActivity(QuickInterestActivity.class, gender).setup().get().isFinishing());
    }

    @Test
    public void matchingFiltersAreStoredForTheRandomChat() {
        AloActivity main = TestApp.signUpAndOpenMain();
        // Grid cell 1 opens the matching list. Its rows as used below are: 0 gender, 1 inline
        // gender radios, 2 region, 3 age, 4 interests, 5 language, 6 ticket store.
        ListView rows = list(open(main, more(main).getView().findViewById(R.id.settings_shortcut_grid), 1,
                SettingParamsFragment.class), R.id.prefs_list);
        assertEquals(7, rows.getAdapter().getCount());
        ((RadioGroup) row(rows, 1).findViewById(R.id.gender_radio_group)).getChildAt(1).performClick();
        // The second inline radio stores "Male", which the gender screen below then overrides.
        assertEquals("Male", pref("matching_gender"));

        View gender = open(main, rows, 0, SettingGenderFragment.class);
        // The third gender choice ends as "Female", checked further down; the screen's ticket list
        // shows two entries.
        radios(gender, 3).getChildAt(2).performClick();
        assertEquals(2, list(gender, R.id.ticket_list).getAdapter().getCount());
        back(main);
        radios(open(main, rows, 3, SettingAgeFragment.class), 4).getChildAt(1).performClick();
        back(main);
        ListView regions = list(open(main, rows, 2, SettingRegionFragment.class), R.id.preference_list);
        // Region rows 3 and 4 together are stored as "Korea/Japan" and reach the spec as include
        // ["KR","JP"].
        row(regions, 3).performClick();
        row(regions, 4).performClick();
        back(main);
        ListView languages = list(open(main, rows, 5, SettingLanguageFragment.class), R.id.prefs_list);
        row(languages, 1).performClick();
        row(languages, 2).performClick();
        back(main);

        open(main, rows, 4, SettingInterestsFragment.class).findViewById(R.id.interest_add_btn).performClick();
        View editor = shown(main, SettingInterestEditorFragment.class).getView();
        ((EditText) editor.findViewById(R.id.interest_input)).setText(" Rock Music");
        editor.findViewById(R.id.add_interest_button).performClick();
        ListView suggested = list(editor, R.id.recommend_interest_list);
        // Read from the adapter before the tap so the interest JSON can be compared with it
        // exactly.
        String keyword = (String) suggested.getAdapter().getItem(0);
        row(suggested, 0).performClick();
        back(main);
        ListView interests = shown(main, SettingInterestsFragment.class).getView().findViewById(R.id.interest_list);
        // Two interests: the typed one and the suggested one.
        assertEquals(2, interests.getAdapter().getCount());
        ((CheckBox) row(interests, 0).findViewById(R.id.checkbox_interest)).performClick();   // "rockmusic" off

        assertEquals("Female", pref("matching_gender"));
        assertEquals("18-24", pref("matching_age"));
        assertEquals("Korea/Japan", pref("matching_region"));
        assertEquals("English/Korean", pref("matching_language"));
        // The spec's JSON forms are checked against the stored prefs: for example, "18-24" becomes
        // min 18 and max 24, and only checked interests are listed.
        RandomChatSpec spec = RandomChatSpec.newSpec(ChatSoftService.get());
        assertEquals("\"female\"", spec.getGenderToJson().toString());
        assertEquals("{\"min\":18,\"max\":24}", spec.getAgeToJson().toString());
        assertEquals("{\"type\":\"include\",\"value\":[\"KR\",\"JP\"]}", spec.getRegionToJson().toString());
        assertEquals("[\"" + keyword + "\"]", spec.getInterestToJson().toString());

        // the Discover page's gender button opens the same choice in QuickInterestActivity
        TestApp.await("ticket shop", () -> MediaContentManager.get().hasTicketShopInfo());
        main.findViewById(R.id.gender_shortcut_button).performClick();
        QuickInterestActivity quick = Robolectric.buildActivity(QuickInterestActivity.class, awaitStarted(main)).setup().get();
        RadioGroup genders = radios(shown(quick, SettingGenderFragment.class).getView(), 3);
        // The checked id is compared with 2, the position of the Female choice made earlier, so
        // these buttons' ids match their positions.
        assertEquals(2, genders.getCheckedRadioButtonId());
        genders.getChildAt(1).performClick();
        assertEquals("Male", pref("matching_gender"));
    }

    /** Tickets bought with all the stars; then only the filters an unexpired ticket covers are open. */
    @Test
    public void ticketStoreOpensFiltersAndGatesHold() throws Exception {
        String email = TestApp.newEmail();
        AloActivity main = TestApp.signUpAndOpenMain(email);
        ListView rows = list(open(main, more(main).getView().findViewById(R.id.settings_shortcut_grid), 1,
                SettingParamsFragment.class), R.id.prefs_list);
        // Row 6 opens the ticket store, which lists six tickets.
        View store = open(main, rows, 6, TicketStoreFragment.class);
        ListView tickets = list(store, R.id.ticket_list);
        assertEquals(6, tickets.getAdapter().getCount());
        // A new account starts with 100 stars.
        assertEquals("100", ((TextView) store.findViewById(R.id.star_coin)).getText().toString());

        buyTicket(main, tickets, 1);        // gender, 7 days, 50 stars
        // starCoin defaults to -1, so this passes only once the app has stored the new balance:
        // 100 - 50 = 50.
        TestApp.await("gender ticket", () -> starCoin() == 50);
        assertEquals(View.VISIBLE, row(tickets, 1).findViewById(R.id.item_end_time).getVisibility());
        buyTicket(main, tickets, 3);        // region, 7 days, 50 stars
        // 50 - 50 = 0, leaving nothing for the next ticket.
        TestApp.await("region ticket", () -> starCoin() == 0);
        assertEquals("0", ((TextView) store.findViewById(R.id.star_coin)).getText().toString());
        String inventory = restGet("v1/inventory2", pref("app_login_credential"));
        assertTrue(inventory.contains("\"subject\":\"gender\"") && inventory.contains("\"subject\":\"region\""));
        // With 0 stars the age ticket is refused. The dialog names the age ticket, and the server
        // balance stays 0.
        buyTicket(main, tickets, 4);        // age, 1 day: not enough stars
        TestApp.await("not enough stars", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("age ticket"));
        assertEquals(0, ServerState.star(email));
        back(main);

        // gender: the unexpired ticket opens the choice without stars
        radios(open(main, rows, 0, SettingGenderFragment.class), 3).getChildAt(2).performClick();
        assertEquals("Female", pref("matching_gender"));
        back(main);
        // age: no ticket, no stars: refused, back to the free choice
        RadioGroup ages = radios(open(main, rows, 3, SettingAgeFragment.class), 4);
        ages.getChildAt(1).performClick();
        assertEquals(main.getString(R.string.enoughstar_popup), message(main));
        assertEquals("All ages", pref("matching_age"));
        // A refused choice puts the radio group back on id 0, the free choice.
        assertEquals(0, ages.getCheckedRadioButtonId());
        // The positive button opens the star shop. The two backs that follow pop the star shop and
        // then the age screen.
        button(main, AlertDialog.BUTTON_POSITIVE);      // the dialog offers the star shop
        TestApp.await("star shop", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.target_fragment_container) instanceof StarStoreFragment);
        back(main);
        back(main);
        // region: a ticket that has expired since it was loaded opens nothing
        MediaContentManager.get().getInventoryTicketInfo().put("region", System.currentTimeMillis() - 1000);
        row(list(open(main, rows, 2, SettingRegionFragment.class), R.id.preference_list), 3).performClick();
        assertEquals(main.getString(R.string.enoughstar_popup), message(main));
        assertEquals("Worldwide", pref("matching_region"));
        // The negative button closes the refusal without opening the shop.
        button(main, AlertDialog.BUTTON_NEGATIVE);
        back(main);
        // language: the first two rows are free, later ones need stars (no ticket covers them)
        ListView languages = list(open(main, rows, 5, SettingLanguageFragment.class), R.id.prefs_list);
        row(languages, 1).performClick();
        assertEquals("English", pref("matching_language"));
        // Row 2 is the first paid language, and no ticket covers it, so with 0 stars it is
        // refused.
        row(languages, 2).performClick();
        assertEquals(main.getString(R.string.enoughstar_popup), message(main));
        assertEquals("All languages", pref("matching_language"));
    }

    /**
     * An unpaid store answer ends without stars; a paid one (set by the test) is verified by the
     * server, credited and consumed; a purchase left unconsumed is credited at the next start;
     * no purchase is credited twice.
     */
    @Test
    public void starStoreBuysStarsThroughBilling() throws Exception {
        String email = TestApp.newEmail();
        AloActivity main = TestApp.signUpAndOpenMain(email);
        // Row 2 of the quick list, not the grid, opens the star store.
        itemClick(more(main).getView().findViewById(R.id.settings_quick_list), 2);
        StarStoreFragment store = shown(main, StarStoreFragment.class);
        // The three star products load asynchronously.
        TestApp.await("star products", () -> store.getListAdapter().getCount() == 3);
        TextView stars = store.getView().findViewById(R.id.star_coin);
        assertEquals("100", stars.getText().toString());

        // Without payNextPurchase the store answers user canceled (response 1), so no purchase
        // screen starts and the balance stays 100.
        buyStars(store, 0);     // the store answers unpaid ("user canceled")
        // logged counts log lines that start with the text, so 1 means exactly one such error so
        // far.
        TestApp.await("billing message", () -> logged("In-app billing error: Unable to buy item, Error response: 1:User Canceled") == 1);
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertEquals(100, ServerState.star(email));

        Intent answer = buyPaid(main, store, 0, "signature-1");
        // Feeds the saved store answer back as the billing result, as the purchase screen would
        // return it.
        main.onActivityResult(InAppModule.ACTION_BILLING, Activity.RESULT_OK, answer);
        // 100 + 100 = 200, and an empty owned list shows the purchase was consumed.
        TestApp.await("stars credited", () -> starCoin() == 200 && owned(main).isEmpty());
        TestApp.await("star count", () -> stars.getText().toString().equals("200"));
        assertEquals(200, ServerState.star(email));
        // Replaying the same answer is refused by the server with 400: the log count reaches 1 and
        // the balance stays 200.
        main.onActivityResult(InAppModule.ACTION_BILLING, Activity.RESULT_OK, answer);
        TestApp.await("same purchase refused", () -> logged("<InAppDeveloperPayloadApiResponse> onError(): code 400") == 1);
        assertEquals(200, ServerState.star(email));

        // paid, but the answer never reaches the app: the next start finds the purchase
        Intent lost = buyPaid(main, store, 1, "signature-2");
        assertEquals(1, owned(main).size());
        // A new AloActivity from the same intent acts as the next start. It credits the owned
        // purchase: 200 + 550 = 750, so product 1 adds 550 stars.
        Robolectric.buildActivity(AloActivity.class, main.getIntent()).setup();
        TestApp.await("credited at start", () -> owned(main).isEmpty() && ServerState.star(email) == 750);
        // The late answer would credit the same purchase a second time; it is refused, and the 400
        // log count reaches 2.
        main.onActivityResult(InAppModule.ACTION_BILLING, Activity.RESULT_OK, lost);
        TestApp.await("late answer refused", () -> logged("<InAppDeveloperPayloadApiResponse> onError(): code 400") == 2);
        assertEquals(750, ServerState.star(email));
    }

    @Test
    public void shareRateAndHelp() {
        AloActivity main = TestApp.signUpAndOpenMain();
        // Registers two apps for text/plain ACTION_SEND, so sharing builds a chooser from them.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        pm.addResolveInfoForIntent(send, app("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"));
        pm.addResolveInfoForIntent(send, app("com.google.android.gm", "com.google.android.gm.ComposeActivityGmailExternal"));
        AdapterView<?> grid = more(main).getView().findViewById(R.id.settings_shortcut_grid);

        // Grid cell 6 shares. One app's package becomes the chooser's main intent, the other its
        // only initial intent, and the text carries a store link with the app's package name.
        itemClick(grid, 6);
        Intent chooser = awaitStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + main.getPackageName()));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.google.android.gm", ((Intent) others[0]).getPackage());

        // Grid cell 5 rates, opening a market URI with the package name.
        itemClick(grid, 5);
        Intent rate = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());

        // Grid cell 7 opens help; its WebView's last loaded URL is checked.
        itemClick(grid, 7);
        SettingsCsCenterActivity cs = Robolectric.buildActivity(SettingsCsCenterActivity.class, awaitStarted(main)).setup().get();
        assertEquals("https://support.example/", shadowOf((WebView) cs.findViewById(R.id.cs_web_view)).getLastLoadedUrl());
    }

    // ---- helpers ----

    private static String pref(String key) {
        // An unset key reads as an empty string.
        return SoftFactory.get().getApplicationPrefs().getString(key, "");
    }

    private static int starCoin() {
        // The -1 default tells a missing balance apart from 0 stars.
        return SoftFactory.get().getApplicationPrefs().getInt("star_coin", -1);
    }

    /** Taps the More tab and returns the More screen. */
    private static SettingsFragment more(AloActivity main) {
        View tabs = main.findViewById(R.id.tabbar);
        // 7/8 of the width is the middle of the bar's last quarter; the await then expects page
        // index 3.
        float x = tabs.getWidth() * 7 / 8f;
        float y = tabs.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap dispatched straight to the
        // bar.
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.await("more page", () -> main.getCurrentPage() == 3
                && main.getSupportFragmentManager().findFragmentById(R.id.settings_main_content_container) != null);
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.settings_main_content_container);
    }

    private static void itemClick(AdapterView<?> list, int position) {
        // getChildAt indexes the laid-out children, so the position matches a row only while the
        // list is shown from its first row.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Idling runs the transactions and messages the click posted before the caller looks for
        // their effects.
        ShadowLooper.idleMainLooper();
    }

    /** A row of a list as its adapter makes it, with the app's listeners. */
    private static View row(ListView list, int position) {
        // Builds a fresh row with a null convertView instead of reading a laid-out child, so
        // clicks reach the listeners the adapter sets on it.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row (or grid cell) and returns the view of the sub-screen it opens. */
    private static View open(FragmentActivity activity, AdapterView<?> rows, int position, Class<? extends Fragment> type) {
        // Lists without an item listener handle taps on the rows themselves, so the row is
        // clicked. Grids and lists with a listener go through performItemClick.
        if (rows instanceof ListView && rows.getOnItemClickListener() == null) {
            row((ListView) rows, position).performClick();
        } else {
            itemClick(rows, position);
        }
        return shown(activity, type).getView();
    }

    /** The fragment in the sub-settings container, once it is of the type and has its view. */
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Polls until the container holds a fragment of the given type with a created view; only
        // then is the cast below made.
        TestApp.await(type.getSimpleName(), () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
            return type.isInstance(f) && f.getView() != null;
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.settings_content_container));
    }

    private static ListView list(View screen, int id) {
        ListView list = screen.findViewById(id);
        // The adapter is set only after the screen has its data, so the await waits for it.
        TestApp.await("list " + screen.getResources().getResourceEntryName(id), () -> list.getAdapter() != null);
        return list;
    }

    private static RadioGroup radios(View screen, int count) {
        RadioGroup group = screen.findViewById(R.id.radio_group);
        // Waits for the expected number of radio buttons, which are added after the screen opens.
        TestApp.await("choices", () -> group.getChildCount() == count);
        return group;
    }

    private static void back(FragmentActivity activity) {
        // The pop runs synchronously; idling then runs any work it posted.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
    }

    private static Intent awaitStarted(FragmentActivity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one started activity and the array keeps it.
        TestApp.await("started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The dialog the app shows last (a dialog fragment of com.avast.android.dialogs). */
    private static AlertDialog dialog(FragmentActivity activity) {
        AlertDialog[] shown = new AlertDialog[1];
        // Scans every fragment on each poll. The last showing dialog in the list wins, and it is
        // cast to AlertDialog.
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
        // which is an AlertDialog button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog(activity).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void buyTicket(FragmentActivity activity, ListView tickets, int position) {
        // Tapping a ticket row shows a confirmation dialog, and its positive button makes the
        // purchase.
        row(tickets, position).performClick();
        button(activity, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps a star product, after the store's 2-second guard between taps. */
    private static void buyStars(StarStoreFragment store, int position) {
        // Advancing the shadow clock by three seconds, past the two-second guard, keeps
        // back-to-back purchases from being ignored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        ListView list = store.getListView();
        // The position is also passed as the item id.
        list.performItemClick(row(list, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps a star product with the store set to sell it (the stand-in's test hook); returns the
     * Intent the purchase flow started: the store's screen, which carries its answer.
     */
    private static Intent buyPaid(AloActivity main, StarStoreFragment store, int position, String signature) {
        // The previous request is kept so the await can spot a new one by identity.
        ShadowActivity.IntentSenderRequest before = shadowOf(main).getLastIntentSenderRequest();
        LocalBillingService.payNextPurchase(signature);
        buyStars(store, position);
        TestApp.await("purchase screen", () -> shadowOf(main).getLastIntentSenderRequest() != before);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(InAppModule.ACTION_BILLING, request.requestCode);
        // The saved intent inside the PendingIntent is what the test later hands to
        // onActivityResult.
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    /** The skus the store holds as bought and not consumed. */
    private static List<String> owned(AloActivity main) {
        // Queries billing API version 3 for in-app items with a null continuation token;
        // INAPP_PURCHASE_ITEM_LIST holds the skus.
        return LocalBillingService.get(main).getPurchases(3, main.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private static int logged(String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts prefix matches, so longer messages that start with the text also count.
            if (item.msg.startsWith(message)) n++;
        }
        return n;
    }

    private static ResolveInfo app(String packageName, String activity) {
        // A minimal ResolveInfo holding just a package and an activity name, enough for the
        // package manager to resolve the share intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        return info;
    }

    /** The body of a GET of the local server's REST API as the user, or null when refused. */
    private static String restGet(String path, String credential) throws Exception {
        // The path is appended to restUrl without a separator, and the credential goes in as the
        // only query parameter.
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.start().restUrl() + path
                + "?login_credential=" + credential).openConnection();
        // Any status other than 200 returns null without reading the body.
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
