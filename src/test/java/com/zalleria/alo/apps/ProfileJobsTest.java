/*
 * Robolectric tests with native graphics that drive the app's profile, settings and gift screens
 * and check the outcome against the local server's REST answers and its photo storage URLs. The UI
 * helpers open activities, tap rows, type into fields and press dialog buttons, waiting through
 * TestApp.await between steps. The server helpers create accounts, read profiles, relations,
 * inboxes and abuse reports over HTTP. Tests that need server state at start-up build it over REST
 * first, then open the main screen as a returning user with openMain. Every activity a test opens
 * is recorded in sOpened and torn down by closeScreens after the test.
 */
package com.zalleria.alo.apps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.avast.android.dialogs.fragment.*;
import com.google.gson.*;
import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.service.AloRegistrationIntentService;
import com.zalleria.alo.ui.MultiProfileRecyclerAdapter;
import com.zalleria.alo.ui.dialog.GiftDialogFragment;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.time.Duration;
import java.util.*;

import localserver.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-17, 23 and 24: own photo and slots, display name, what's up, screenshot setting, others' profiles, gifts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

    /** An account on the local server. */
    static final class Account {
        /**
         * Sent as the login_credential query parameter of each REST call made for this account.
         */
        String credential;
        /**
         * Used in friend requests, profile lookups and the storage paths of the account's photos.
         */
        String uid;
    }

    /** Screens a test opened: destroyed after it, so their event subscriptions end with it. */
    private static final List<ActivityController<?>> sOpened = new ArrayList<>();

    @BeforeClass
    public static void server() {
        TestApp.server();
    }

    @After
    public void closeScreens() {
        // Each controller goes through pause, stop and destroy in lifecycle order; openMain puts
        // the main screen first, so it is destroyed before the welcome screen. The list is static,
        // so it is cleared to let the next test start empty.
        for (ActivityController<?> c : sOpened) c.pause().stop().destroy();
        sOpened.clear();
    }

    // ---- jobs 13 and 14: own photo, slots

    @Test
    public void profilePhotoUploadThenSlotsAddSwitchAndDelete() throws Exception {
        AloActivity main = signUpAndOpenMain();
        Account me = mine();
        main.findViewById(R.id.header_profile_container).performClick();
        // The click adds the fragment later, so the test waits for its tag before looking it up.
        TestApp.await("own profile", () -> main.getSupportFragmentManager().findFragmentByTag(ProfileMeFragment.TAG) != null);
        ProfileMeFragment profile = (ProfileMeFragment) main.getSupportFragmentManager().findFragmentByTag(ProfileMeFragment.TAG);
        profile.getView().findViewById(R.id.image).performClick();
        // The picked image has this colour on its left half and white on its right.
        pickPhoto(main, 0xff2050c0);
        // The item count is the slots plus the add entry: 2 means slot 1 and the add entry.
        TestApp.await("photo enrolled", () -> AloApplicationPrefs.getPrefs().getBoolean("profile_photo_enrolled", false)
                && ((RecyclerView) profile.getView().findViewById(R.id.multi_profile_wrapper)).getAdapter().getItemCount() == 2);

        // The upload leaves two copies in storage: one under the slot's number and the account's
        // main photo.
        assertEquals(200, photoStatus(me.uid + "/1/main.jpg"));
        assertEquals(200, photoStatus(me.uid + "/main.jpg"));
        assertEquals(1, AloApplicationPrefs.getPrefs().getInt("multi_profile_current_slot", 0));
        // the background copy is blurred: across the colour edge of the picture its pixels blend
        Bitmap back = BitmapFactory.decodeStream(
                new URL("https://photos.example/profile/" + me.uid + "/1/back.jpg").openStream());
        // The cropped image is 200 wide, so x = 100 is the first white column, next to the
        // coloured edge.
        int mid = back.getPixel(back.getWidth() / 2, back.getHeight() / 2);
        // The red channel of 0xff2050c0 is 0x20 = 32 and white's is 255; only a blend of the two
        // lands strictly between 40 and 215.
        assertTrue(Color.red(mid) > 40 && Color.red(mid) < 215);
        TestApp.await("photo shown", () -> ((ImageView) profile.getView().findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) main.findViewById(R.id.header_profile)).getDrawable() != null);
        RecyclerView slots = profile.getView().findViewById(R.id.multi_profile_wrapper);


        // the add entry takes the first empty slot, which becomes the default
        tap(slots, 1, false);
        pickPhoto(main, 0xff20c020);
        // Three items now: slots 1 and 2 plus the add entry, with the new slot 2 checked.
        TestApp.await("slot 2", () -> slots.getAdapter().getItemCount() == 3 && checkedSlot(slots) == 2);
        assertEquals(200, photoStatus(me.uid + "/2/main.jpg"));

        // a tap makes slot 1 the default again
        tap(slots, 0, false);
        TestApp.await("slot 1 default", () -> checkedSlot(slots) == 1);
        // Equal sizes show the main photo was replaced by slot 1's copy.
        assertEquals(photoBytes(me.uid + "/1/main.jpg").length, photoBytes(me.uid + "/main.jpg").length);

        // deleting the default slot makes the other one the default
        tap(slots, 0, true);
        clickItem(main, profile.getString(R.string.delete));
        // Back to two items: slot 2, now checked, and the add entry.
        TestApp.await("slot 1 deleted", () -> slots.getAdapter().getItemCount() == 2 && checkedSlot(slots) == 2);
        // The deleted slot's photo is gone from storage.
        assertEquals(404, photoStatus(me.uid + "/1/main.jpg"));
        assertEquals(photoBytes(me.uid + "/2/main.jpg").length, photoBytes(me.uid + "/main.jpg").length);
    }

    // ---- jobs 15 and 16: display name and what's up (More > Profile)

    @Test
    public void displayNameAndWhatsUpAreSavedAndShown() throws Exception {
        AloActivity main = signUpAndOpenMain();
        Account me = mine();
        // Item 0 of the More grid opens the profile settings.
        Fragment settings = openMore(main, 0);
        assertTrue(settings instanceof SettingProfileFragment);

        clickRow(settings, R.string.displayname);
        EditText name = (EditText) main.findViewById(R.id.display_name_input);
        type(name, "Trinity");
        main.findViewById(R.id.save_button).performClick();
        // Waits both for the server to hold the new name and for the editor to close.
        TestApp.await("name saved", () -> "Trinity".equals(profileOf(me, "me").get("name_display").getAsString())
                && main.findViewById(R.id.display_name_input) == null);
        assertEquals("Trinity", ((TextView) main.findViewById(R.id.header_title)).getText().toString());

        // The editor has closed, so the current settings fragment is looked up again.
        clickRow(currentSettings(main), R.string.whatsup);
        EditText whatsUp = (EditText) main.findViewById(R.id.whatsup_input);
        type(whatsUp, "Follow the white rabbit");
        // past 40 characters on one line the editor keeps the previous text
        whatsUp.getText().append(" down the rabbit hole");
        // 23 characters plus 21 appended make 44, past the limit of 40, so the field keeps the 23
        // and the counter shows (23/40).
        assertEquals("Follow the white rabbit", whatsUp.getText().toString());
        assertEquals("(23/40)", ((TextView) main.findViewById(R.id.limit)).getText().toString());
        // This editor's button has a different id from the display name editor's save_button.
        main.findViewById(R.id.save).performClick();
        TestApp.await("what's up saved", () -> main.findViewById(R.id.whatsup_input) == null);
        assertEquals("Follow the white rabbit", profileOf(me, "me").get("whatsup").getAsString());
        assertEquals("Follow the white rabbit", ((TextView) main.findViewById(R.id.whatsup_text)).getText().toString());
    }

    @Test
    public void displayNameRefusesWhitespaceAndEmptyNames() throws Exception {
        AloActivity main = signUpAndOpenMain();
        Account me = mine();
        String before = profileOf(me, "me").get("name_display").getAsString();
        clickRow(openMore(main, 0), R.string.displayname);
        EditText name = (EditText) main.findViewById(R.id.display_name_input);
        type(name, "Tank");
        name.getText().append(" Dozer");
        // The appended text, which starts with a space, is refused and the field keeps the earlier
        // name.
        assertEquals("Tank", name.getText().toString());

        name.setText("");
        main.findViewById(R.id.save_button).performClick();
        // Saving an empty name shows the invalid-name dialog instead of saving.
        assertEquals(main.getString(R.string.profile_invalid_display_name), message(shown(main, SimpleDialogFragment.class)));
        // The server still holds the name read before the edit.
        assertEquals(before, profileOf(me, "me").get("name_display").getAsString());
    }

    // ---- job 17: screenshot permission

    @Test
    public void screenshotSwitchFollowsTheServer() throws Exception {
        AloActivity main = signUpAndOpenMain();
        Account me = mine();
        // Item 2 of the More grid opens the screen holding the screenshot switch, which starts
        // checked.
        Fragment common = openMore(main, 2);
        CompoundButton screen = (CompoundButton) common.getView().findViewById(R.id.screen_switch);
        assertTrue(screen.isChecked());
        assertTrue(screen.getText().toString().contains("screenshots"));

        screen.performClick();
        // The default of true means the wait only ends once the preference has actually been
        // stored as false.
        TestApp.await("screenshots off", () -> !AloApplicationPrefs.getPrefs().getBoolean("options_screens_allow", true));
        assertFalse(screen.isChecked());
        assertEquals("off", profileOf(me, "me").getAsJsonObject("setting").get("allow_screenshot").getAsString());

        screen.performClick();
        // Here the default is false, so the wait ends only once true has actually been stored.
        TestApp.await("screenshots on", () -> AloApplicationPrefs.getPrefs().getBoolean("options_screens_allow", false));
        assertEquals("on", profileOf(me, "me").getAsJsonObject("setting").get("allow_screenshot").getAsString());
    }

    // ---- job 23: another user's profile

    @Test
    public void anotherUsersProfileFromFriends() throws Exception {
        Account me = signUp("Apoc");
        Account other = signUp("Switchy");
        // The other account sets its what's up over REST; the profile screen must show it.
        rest("GET", "v1/profile/whatsup?whatsup=hello&login_credential=" + other.credential);
        // The other account sends me a friend request, so it appears in my friends list on
        // start-up.
        rest("GET", "v1/friend?do=request&fid=" + me.uid + "&login_credential=" + other.credential);
        // Opened only after the server state is set, since the main screen loads it on start-up.
        AloActivity main = openMain(me);
        ProfileUserFragment profile = openFriendProfile(main, "Switchy");
        View view = profile.getView();
        assertEquals("hello", ((TextView) view.findViewById(R.id.whatsup)).getText().toString());

        // accept the request
        view.findViewById(R.id.btn_profile_add).performClick();
        clickButton(main, AlertDialog.BUTTON_POSITIVE);
        // Confirming the add accepts the request, which moves the other account into my normal
        // list.
        TestApp.await("accepted", () -> relation(me, other).equals("normal"));

        view.findViewById(R.id.btn_like).performClick();
        TestApp.await("liked", () -> ((TextView) view.findViewById(R.id.btn_like)).getText().toString().equals("1"));
        view.findViewById(R.id.btn_dislike).performClick();
        TestApp.await("disliked", () -> ((TextView) view.findViewById(R.id.btn_dislike)).getText().toString().equals("1"));
        assertEquals(1, profileOf(me, other.uid).get("like").getAsInt());
        // The like and the dislike together took 2 of the 100 stars a new account starts with.
        assertEquals(98, AloApplicationPrefs.getPrefs().getInt("star_coin", 0));

        // block, then unblock from the same button
        view.findViewById(R.id.btn_profile_block).performClick();
        clickButton(main, AlertDialog.BUTTON_POSITIVE);
        TestApp.await("blocked", () -> relation(me, other).equals("block"));
        // A second press on the same button asks to cancel the block rather than blocking again.
        view.findViewById(R.id.btn_profile_block).performClick();
        assertEquals(main.getString(R.string.blockcancelalert), message(shown(main, SimpleDialogFragment.class)));
        clickButton(main, AlertDialog.BUTTON_POSITIVE);
        TestApp.await("unblocked", () -> relation(me, other).equals("normal"));

        // report
        view.findViewById(R.id.btn_siren).performClick();
        ((AlertDialog) shown(main, ListDialogFragment.class).getDialog()).getListView().performItemClick(null, 1, 1);
        // List entry 1 of the report dialog, confirmed here, gives a report of type behaviour.
        clickButton(main, AlertDialog.BUTTON_POSITIVE);
        // Reports are read straight from the server's memory, where r[1] is the reported uid and
        // r[2] the type.
        TestApp.await("reported", () -> reports().stream().anyMatch(r -> r[1].equals(other.uid) && r[2].equals("behaviour")));

        // video call
        view.findViewById(R.id.btn_video_call).performClick();
        // The call screen is started for a result, carrying the friend's uid and the type friend
        // as extras.
        ShadowActivity.IntentForResult call = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VideoChatActivity.class.getName(), call.intent.getComponent().getClassName());
        assertEquals(other.uid, call.intent.getStringExtra("uid"));
        assertEquals("friend", call.intent.getStringExtra("type"));

        // hide
        view.findViewById(R.id.btn_profile_delete).performClick();
        clickButton(main, AlertDialog.BUTTON_POSITIVE);
        // The delete button on a friend's profile moves the friend into the hide list.
        TestApp.await("hidden", () -> relation(me, other).equals("hide"));
    }

    @Test
    public void historyItemIsDeletedFromTheProfile() throws Exception {
        Account me = signUp("Seraph");
        Account other = signUp("Oracle");
        // The other account likes me, which creates an entry in my history list.
        rest("GET", "v1/profile/counter?do=like&fid=" + me.uid + "&login_credential=" + other.credential);
        AloActivity main = openMain(me);
        ((ViewPager) main.findViewById(R.id.content_pager)).setCurrentItem(1);
        // The pager was set to page 1, the history page, just before this.
        tapRow(main, HistoryFragment.class, "Oracle");
        // History profiles are added under the tag history, not friend.
        TestApp.await("history profile", () -> main.getSupportFragmentManager().findFragmentByTag("history") != null
                && main.getSupportFragmentManager().findFragmentByTag("history").getView() != null);
        main.getSupportFragmentManager().findFragmentByTag("history").getView().findViewById(R.id.btn_profile_delete).performClick();
        clickButton(main, AlertDialog.BUTTON_POSITIVE);
        // Confirming the delete removes the entry and closes the profile.
        TestApp.await("deleted and closed", () -> main.getSupportFragmentManager().findFragmentByTag("history") == null);
        assertEquals(0, json(rest("GET", "v1/history?login_credential=" + me.credential)).getAsJsonArray("list").size());
    }

    @Test
    public void likeWithoutStarsShowsTheStarDialog() throws Exception {
        Account me = signUp("Poor");
        Account other = signUp("Rich");
        // Gives away all 100 starting stars, leaving none for the like.
        rest("POST", "v1/inventory2/gift_star?to=" + other.uid + "&star=100&login_credential=" + me.credential);
        rest("GET", "v1/friend?do=request&fid=" + me.uid + "&login_credential=" + other.credential);
        AloActivity main = openMain(me);
        ProfileUserFragment profile = openFriendProfile(main, "Rich");
        profile.getView().findViewById(R.id.btn_like).performClick();
        assertEquals(main.getString(R.string.enoughstar_popup), message(shown(main, SimpleDialogFragment.class)));
        // The like was never sent: the other account's like count stays 0.
        assertEquals(0, profileOf(me, other.uid).get("like").getAsInt());
    }

    // ---- job 24: gifts

    @Test
    public void giftIsSentAndTheReceiverCollectsIt() throws Exception {
        Account giver = signUp("Giver");
        Account me = signUp("Taker");
        // The gift is waiting in my inbox before the app opens, so its dialog appears at start-up.
        rest("POST", "v1/inventory2/gift_star?to=" + me.uid + "&star=20&login_credential=" + giver.credential);
        rest("GET", "v1/friend?do=request&fid=" + me.uid + "&login_credential=" + giver.credential);
        AloActivity main = openMain(me);

        // the inbox at start-up: one dialog, OK collects the gift
        assertTrue(message(shown(main, SimpleDialogFragment.class)).contains("Giver"));
        clickButton(main, AlertDialog.BUTTON_NEGATIVE);
        // 100 starting stars plus the 20 collected make 120.
        TestApp.await("collected", () -> AloApplicationPrefs.getPrefs().getInt("star_coin", 0) == 120);

        // a gift sent by the app
        ProfileUserFragment profile = openFriendProfile(main, "Giver");
        profile.getView().findViewById(R.id.btn_profile_gift).performClick();
        GiftDialogFragment gift = (GiftDialogFragment) shown(main, GiftDialogFragment.class);
        type(gift.getView().findViewById(R.id.star), "70");
        gift.getView().findViewById(R.id.button_positive).performClick();
        // 120 - 70 sent leaves 50.
        TestApp.await("sent", () -> AloApplicationPrefs.getPrefs().getInt("star_coin", 0) == 50);
        // The sent gift waits in the giver's inbox.
        assertEquals(1, inbox(giver).size());

        // the gift push brings the next gift's dialog
        rest("POST", "v1/inventory2/gift_star?to=" + me.uid + "&star=5&login_credential=" + giver.credential);
        // The push for the second gift opens its dialog without any action in the app.
        TestApp.await("pushed gift dialog", () -> dialog(main, SimpleDialogFragment.class) != null);
        clickButton(main, AlertDialog.BUTTON_NEGATIVE);
        // 50 + 5 = 55; collecting empties my inbox.
        TestApp.await("collected again", () -> AloApplicationPrefs.getPrefs().getInt("star_coin", 0) == 55);
        assertEquals(0, inbox(me).size());
    }

    @Test
    public void giftNeedsTheAmountPlusFiftyStars() throws Exception {
        Account me = signUp("Spender");
        Account other = signUp("Friend");
        rest("GET", "v1/friend?do=request&fid=" + me.uid + "&login_credential=" + other.credential);
        AloActivity main = openMain(me);
        ProfileUserFragment profile = openFriendProfile(main, "Friend");
        profile.getView().findViewById(R.id.btn_profile_gift).performClick();
        GiftDialogFragment gift = (GiftDialogFragment) shown(main, GiftDialogFragment.class);
        EditText amount = gift.getView().findViewById(R.id.star);
        View balance = gift.getView().findViewById(R.id.sendgiftcoinmenu);
        // The balance label's format placeholders were filled, so no % is left in the text.
        assertFalse(((TextView) ((ViewGroup) balance.getParent()).getChildAt(0)).getText().toString().contains("%"));
        type(amount, "51");
        // With a balance of 100, sending 51 needs 51 + 50 = 101, so the send button is disabled.
        assertFalse(gift.getView().findViewById(R.id.button_positive).isEnabled());
        amount.setText("50");
        // 50 + 50 = 100 fits the balance, so the button turns on.
        assertTrue(gift.getView().findViewById(R.id.button_positive).isEnabled());

        // a preset over the balance opens the star-store dialog and sends nothing
        ((AdapterView<?>) gift.getView().findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // Preset 0 asks for more than the balance; sending opens a dialog whose positive button
        // leads to the star store.
        gift.getView().findViewById(R.id.button_positive).performClick();
        clickButton(main, AlertDialog.BUTTON_POSITIVE);
        TestApp.await("star store", () -> main.getSupportFragmentManager().findFragmentById(R.id.target_fragment_container) instanceof StarStoreFragment);
        assertEquals(0, inbox(other).size());
        // No gift was sent, so the other account's inbox is empty and the balance is still 100.
        assertEquals(100, AloApplicationPrefs.getPrefs().getInt("star_coin", 0));
    }

    // ---- the app's screens

    /** TestApp's sign-up through the launcher. */
    static AloActivity signUpAndOpenMain() {
        ActivityController<AloActivity> main = TestApp.signUpAndStartMain(TestApp.newEmail());
        // Recorded so closeScreens destroys the screen after the test.
        sOpened.add(main);
        return main.get();
    }

    /** The signed-in account, as the app stored it. */
    static Account mine() {
        Account a = new Account();
        // The credential is an empty string if the app never stored one.
        a.credential = AloApplicationPrefs.getPrefs().getString("app_login_credential", "");
        a.uid = ChatSoftService.get().getCurrentUser().getUid();
        return a;
    }

    /** A returning user (launcher, stored credential, auto-login), for server state needed at start-up. */
    static AloActivity openMain(Account account) throws Exception {
        // The stored credential is what makes the welcome screen log in by itself.
        AloApplicationPrefs.getPrefs().putString("app_login_credential", account.credential);
        // the push registration of an earlier start, so the auto-login hands the server a push token
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), AloRegistrationIntentService.class));
        // Lets the started registration service run before the welcome screen starts.
        TestApp.runStartedServices();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        sOpened.add(welcome);
        final Intent[] next = new Intent[1];
        TestApp.await("main screen started", () -> {
            // Drains every activity the welcome screen started and keeps the last one aimed at
            // AloActivity.
            for (Intent i; (i = shadowOf(welcome.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(AloActivity.class.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        // Built with the welcome screen's intent, so the main screen gets the same extras as in
        // the app.
        ActivityController<AloActivity> main = Robolectric.buildActivity(AloActivity.class, next[0]).setup();
        // Index 0 puts main first, so closeScreens destroys it before the welcome screen.
        sOpened.add(0, main);
        // The default of -1 makes the wait end only once a count is stored; a stored 0 also
        // passes.
        TestApp.await("star count", () -> AloApplicationPrefs.getPrefs().getInt("star_coin", -1) >= 0);
        return main.get();
    }

    /** More tab, then the shortcut grid's item. */
    static Fragment openMore(AloActivity main, int item) {
        ((ViewPager) main.findViewById(R.id.content_pager)).setCurrentItem(3);
        // The grid exists only after the More page has been created.
        TestApp.await("more", () -> main.findViewById(R.id.settings_shortcut_grid) != null);
        ((AdapterView<?>) main.findViewById(R.id.settings_shortcut_grid)).performItemClick(null, item, item);
        TestApp.await("settings screen", () -> currentSettings(main) != null && currentSettings(main).getView() != null);
        return currentSettings(main);
    }

    static Fragment currentSettings(AloActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.settings_content_container);
        // Null while the container still holds a SettingsFragment, so a caller's wait passes only
        // once another screen replaces it.
        return f instanceof SettingsFragment ? null : f;
    }

    /** Clicks the row of SettingProfileFragment's list titled with the string. */
    static void clickRow(Fragment settings, int title) {
        ListView list = settings.getView().findViewById(R.id.content_profile_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A row built fresh, with no view to reuse, just to read its tag, which holds the
            // row's title string id.
            View row = adapter.getView(i, null, list);
            if (Integer.valueOf(title).equals(row.getTag())) {
                row.performClick();
                TestApp.await("row screen", () -> true);
                return;
            }
        }
        // Fails with the resource id when no row carries the title.
        throw new AssertionError("no row " + title);
    }

    /** Friends tab: taps the row showing the name. */
    static ProfileUserFragment openFriendProfile(AloActivity main, String name) {
        ((ViewPager) main.findViewById(R.id.content_pager)).setCurrentItem(0);
        tapRow(main, FriendsFragment.class, name);
        // The profile is added under the tag friend; its view must exist before its fields are
        // read.
        TestApp.await("friend profile", () -> main.getSupportFragmentManager().findFragmentByTag("friend") != null
                && main.getSupportFragmentManager().findFragmentByTag("friend").getView() != null);
        ProfileUserFragment profile = (ProfileUserFragment) main.getSupportFragmentManager().findFragmentByTag("friend");
        // Waits until the name shows, which means the profile's data has loaded.
        TestApp.await("profile loaded", () -> ((TextView) profile.getView().findViewById(R.id.display_name)).getText().toString().equals(name));
        return profile;
    }

    /** Taps the clickable row holding the text in the page's fragment. */
    static void tapRow(AloActivity main, Class<? extends Fragment> page, String text) {
        final View[] row = new View[1];
        TestApp.await("row " + text, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Searches every fragment of the page's class; a later match replaces an earlier
                // one.
                if (page.isInstance(f)) row[0] = clickableWithText(f.getView(), text);
            }
            return row[0] != null;
        });
        // Clicks the view that holds the click listener, which may be an ancestor of the text.
        row[0].performClick();
    }

    static View clickableWithText(View view, String text) {
        // Depth-first search for a TextView whose text equals the given text exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View v = view;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            // Walks up to the nearest ancestor with a click listener; null if none up to the root,
            // and the caller's loop then keeps searching siblings.
            return v;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The photo menu's camera entry, the picker (an image) and the crop screen (its square crop). */
    static void pickPhoto(AloActivity main, int color) throws Exception {
        clickItem(main, main.getString(R.string.camera));
        // 600 ms of looper time let the menu's click start the picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The picker is a chooser started for a result; the test answers it with a 300x200 image.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(300, 200, color))));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop screen is answered with a 200x200 square in the same colour.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(200, 200, color))));
    }

    /** A PNG: the colour on the left half, white on the right. */
    static File image(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // White first, then the left half coloured: columns x < w / 2, so 0 to 149 for a width of
        // 300.
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < w / 2; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, color);
        File f = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The slot whose check mark shows, -1 when none. */
    static int checkedSlot(RecyclerView slots) {
        for (int i = 0; i < slots.getChildCount(); i++) {
            View check = slots.getChildAt(i).findViewById(R.id.profile_slot_check);
            if (check != null && check.getVisibility() == View.VISIBLE) {
                // Returns the slot number from the adapter item's first value, not the position:
                // after slot 1 is deleted, position 0 holds slot 2. Only children laid out on
                // screen are checked.
                return ((MultiProfileRecyclerAdapter) slots.getAdapter()).getItem(slots.getChildAdapterPosition(slots.getChildAt(i))).first;
            }
        }
        return -1;
    }

    /** A tap or a long press on the slot list's item. */
    static void tap(RecyclerView list, int position, boolean longPress) {
        TestApp.await("item laid out", () -> list.getLayoutManager().findViewByPosition(position) != null);
        View child = list.getLayoutManager().findViewByPosition(position);
        // The child's centre in the list's coordinates, where the list dispatches the touch.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, plus 100 ms, turns the touch into a long press.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestApp.await("tap handled", () -> true);
    }

    /** Focuses the field, as a tap would, and enters the text. */
    static void type(EditText field, String text) {
        field.requestFocus();
        // Waits for focus, since the request may take effect after a looper turn.
        TestApp.await("focus", field::isFocused);
        if (field.getContext() instanceof Activity) {
            // Robolectric's activity answers getCurrentFocus only with what the test sets
            shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        }
        field.setText(text);
    }

    /** Waits for a showing dialog of the type and returns it. */
    static DialogFragment shown(AloActivity main, Class<? extends DialogFragment> type) {
        TestApp.await(type.getSimpleName(), () -> dialog(main, type) != null);
        // The wait guarantees a showing dialog, so the result here is not null.
        return dialog(main, type);
    }

    static DialogFragment dialog(AloActivity main, Class<? extends DialogFragment> type) {
        DialogFragment found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only dialogs still showing count; the last match in the fragment list is taken as
            // the topmost.
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                found = (DialogFragment) f;
            }
        }
        return found;
    }

    static String message(DialogFragment dialog) {
        // The message of the standard alert layout.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button of the topmost dialog of the dialog library. */
    static void clickButton(AloActivity main, int which) {
        // BaseDialogFragment matches a dialog of the library of any kind.
        DialogFragment dialog = shown(main, BaseDialogFragment.class);
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Waits until the dialog fragment is removed, so the next step sees the screen beneath it.
        TestApp.await("dialog closed", () -> !dialog.isAdded());
    }

    /** Clicks the list dialog's entry with the text. */
    static void clickItem(AloActivity main, String text) {
        ListView list = ((AlertDialog) shown(main, ListDialogFragment.class).getDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by the adapter item's toString.
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    // ---- the server's state (its REST answers)

    static Account signUp(String displayName) throws Exception {
        // Creates an account over REST with fixed sign-up fields and a fresh email.
        JsonObject o = json(rest("POST", "v1/users?id=" + TestApp.newEmail() + "&id_type=email&password=pass1234&birthday=19901231&gender=male"));
        Account a = new Account();
        a.credential = o.get("login_credential").getAsString();
        a.uid = o.getAsJsonObject("user_info").get("uid").getAsString();
        // Sets the display name the tests later look for in lists and profiles.
        rest("GET", "v1/profile/name_display?name_display=" + displayName + "&login_credential=" + a.credential);
        return a;
    }

    static JsonObject profileOf(Account viewer, String fid) throws Exception {
        // fid may be a uid or me, the viewer's own profile.
        return json(rest("GET", "v1/profile?fid=" + fid + "&login_credential=" + viewer.credential)).getAsJsonObject("result");
    }

    /** The state of a's relation to b: normal, hide, block, request, request_sent or "". */
    static String relation(Account a, Account b) throws Exception {
        JsonObject lists = json(rest("GET", "v1/friend?timestamp=0&login_credential=" + a.credential)).getAsJsonObject("result");
        for (String state : new String[]{"normal", "hide", "block", "request", "request_sent"}) {
            // The uid is matched with its quotes, so 12 does not match 123; the first state in
            // this order that lists it wins.
            if (lists.has(state) && lists.getAsJsonArray(state).toString().contains("\"" + b.uid + "\"")) return state;
        }
        return "";
    }

    static JsonArray inbox(Account a) throws Exception {
        return json(rest("GET", "v1/inventory2/inbox?login_credential=" + a.credential)).getAsJsonArray("inbox");
    }

    /** The server's abuse reports {reporter, reported, type, time}, which it does not serve. */
    @SuppressWarnings("unchecked")
    static List<String[]> reports() throws Exception {
        // The reports are reached through the server's private history field, then that object's
        // reports field.
        Field history = LocalServer.class.getDeclaredField("history");
        history.setAccessible(true);
        Object api = history.get(LocalServer.start());
        Field reports = api.getClass().getDeclaredField("reports");
        reports.setAccessible(true);
        // A snapshot copy of the list, so later reports do not change the returned list.
        return new ArrayList<>((List<String[]>) reports.get(api));
    }

    static int photoStatus(String path) throws Exception {
        // Reads only the status code, 200 when the photo exists and 404 after it was deleted.
        return ((HttpURLConnection) new URL("https://profile-storage.example/profile/" + path).openConnection()).getResponseCode();
    }

    static byte[] photoBytes(String path) throws Exception {
        try (InputStream in = new URL("https://profile-storage.example/profile/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static String rest(String method, String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.start().restUrl() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        // At 400 and above the error stream is read, so an error body is returned instead of
        // thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter makes one token of the whole body; an empty body gives the empty
            // string.
            return s.hasNext() ? s.next() : "";
        }
    }
}
