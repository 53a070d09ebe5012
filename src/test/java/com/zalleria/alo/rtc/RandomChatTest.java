/*
 * Drives the Discover tab under Robolectric against the local server, started once for the class.
 * Each test signs up a fresh account, switches the content pager to the Discover tab, swipes the
 * video-chat pager to its live page and waits until the app has asked for a partner. Only then
 * does a Peer ask, so the two requests meet. The test then acts through window taps or clicks on
 * views that onScreen picks from the page scrolled into view. It checks both the app's screen and
 * what the Peer or the server received. Most tests end with stop, so the peer sees the hang-up
 * before leave tears the activity down.
 */
package com.zalleria.alo.rtc;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.apps.AloActivity;
import com.zalleria.alo.apps.ProfileUserFragment;
import com.zalleria.alo.apps.SkipViewFragment;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.PenDataSet;
import com.zalleria.alo.model.ProfileUser;
import com.zalleria.alo.network.InAppPurchaseTicketApiCommand;
import com.zalleria.alo.network.ProfileApiCommand;
import com.zalleria.alo.network.StarApiCommand;
import com.zalleria.alo.network.commad.AuthIdApiCommand;
import com.zalleria.alo.ui.view.PainterLayout;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import localserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Discover tab (jobs 7-11): the app's main screen and a second user (Peer) on the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class RandomChatTest {

    /**
     * JUnit makes a new instance per test, so this starts null each time and is set only once
     * openDiscover runs.
     */
    private ActivityController<AloActivity> controller;
    private AloActivity main;

    /**
     * Runs once, before the first test of the class, so every test shares one server.
     */
    @BeforeClass
    public static void server() {
        TestApp.server();
    }

    /** The main screen goes, as when the user leaves: none of it listens on into the next test. */
    @After
    public void leave() {
        // Null when the test never reached openDiscover; there is then no activity to wind down.
        if (controller != null) {
            controller.pause().stop().destroy();
            // Runs what the pause, stop and destroy calls posted to the main looper, so it
            // finishes before the next test starts.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Signs up and opens the Discover tab on its ready page; photo: whether one is enrolled. */
    private void openDiscover(String email, boolean photo) {
        controller = TestApp.signUpAndStartMain(email);
        main = controller.get();
        // Written after the activity has started; the photo gate reads it only when the live page
        // is reached (see withoutPhotoTheGateAsksForOne).
        AloApplicationPrefs.getPrefs().putBoolean("profile_photo_enrolled", photo);
        ((ViewPager) main.findViewById(R.id.content_pager)).setCurrentItem(2);
        // The inner video-chat pager exists only once the Discover page has been built, so its
        // lookup is polled.
        TestApp.await("discover tab", () -> main.findViewById(R.id.video_chat_pager) != null);
    }

    /** Swipes from the ready page to the live page. */
    private void goLive() {
        ((ViewPager) main.findViewById(R.id.video_chat_pager)).setCurrentItem(1);
        // The page change animates through computeScroll, which Robolectric never calls on its
        // own, so its frames are pumped here.
        swipeFrames(R.id.video_chat_pager);
    }

    /**
     * Page 0 of the video-chat pager is the ready page; page 1 is the live page.
     */
    private boolean onReadyPage() {
        return ((ViewPager) main.findViewById(R.id.video_chat_pager)).getCurrentItem() == 0;
    }

    /** The app waits on the live page, a new user joins: both ends connected. */
    private Peer connect() {
        // A photo is enrolled so that the photo gate lets the app go live.
        openDiscover(TestApp.newEmail(), true);
        goLive();
        return join(new Peer("female"));
    }

    private Peer join(Peer peer) {
        // The peer asks only after the app shows its waiting text, so the app's request is already
        // queued when the peer's arrives.
        TestApp.await("app waiting", this::waiting);
        peer.discover();
        String name = peer.account.getUser().getNameDisplay();
        // The partner's name in the header is the first sign on the app's side that the server
        // paired them.
        TestApp.await("partner in header", () -> shownText(R.id.header_title).equals(name));
        // The peer's ICE state and the app's stop button are awaited separately, because each end
        // reaches "connected" on its own.
        TestApp.await("peer connected", () -> peer.iceConnected);
        TestApp.await("app connected", () -> onScreen(R.id.decor_stop_button) != null);
        return peer;
    }

    /** The stop button, tapped where it shows (the tab bar has left the live page): back to the
     * ready page, the partner is told (bye). */
    private void stop(Peer peer) {
        tap(onScreen(R.id.decor_stop_button));
        TestApp.await("ready page", this::onReadyPage);
        TestApp.await("partner told", () -> peer.closed);
    }

    /** A finger's tap on the window where the view shows: it reaches whatever lies on top there. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates; a view at (100, 200) sized 80x40 gives x =
        // 140 and y = 220.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        // Sent to the decor view rather than the view itself, so normal touch routing decides
        // which view gets it. Both events share down time t, and the up follows 50 ms later.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The skip card shown over the live page when a partner connects. */
    private View skipCard() {
        // Looked up by tag on every call, since the card's fragment is added when a partner
        // connects.
        return main.getSupportFragmentManager().findFragmentByTag(SkipViewFragment.TAG).getView();
    }

    /** The page shows the waiting text: the app has asked for a partner. */
    private boolean waiting() {
        // Compares against the string resource rather than a literal. shownText gives "" while the
        // view is off screen, so the check is simply false then.
        return shownText(R.id.ads_top_comment_description).equals(main.getString(R.string.meetingtopcomment));
    }

    /** Robolectric draws no frames: runs a pager's scroll frames for a second. */
    private void swipeFrames(int pagerId) {
        View pager = main.findViewById(pagerId);
        // Steps of 16 ms from 0 to 992 give 63 frames, about one second. Each advances the looper
        // clock, then lets the pager's scroller move.
        for (int ms = 0; ms < 1000; ms += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }

    /** The shown view with this id on the live page in view, or null (the other page waits aside). */
    private View onScreen(int id) {
        // Every match is gathered, because views with the same id can sit on more than one page.
        List<View> found = new ArrayList<>();
        collect(main.getWindow().getDecorView(), id, found);
        for (View v : found) {
            View page = v;
            // Climbs from the view to the child of the R.id.pager view, which is its page. A view
            // outside that pager climbs to the root, whose parent is not a View, so it is never
            // returned below.
            while (page.getParent() instanceof View && ((View) page.getParent()).getId() != R.id.pager) {
                page = (View) page.getParent();
            }
            // A page is in view when its left edge equals the pager's scroll offset. For example,
            // a page whose left is 1080 counts only while the pager's scrollX is 1080.
            if (v.isShown() && page.getParent() instanceof View
                    && page.getLeft() == ((View) page.getParent()).getScrollX()) {
                return v;
            }
        }
        return null;
    }

    private String shownText(int id) {
        View view = onScreen(id);
        // An absent view reads as "", so awaits comparing texts keep polling instead of throwing.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /**
     * Depth-first in tree order, parent before children, so onScreen returns the first shown match
     * in that order.
     */
    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** The AlertDialog of the dialog fragment shown last, or null. */
    private AlertDialog dialog() {
        // getFragments lists fragments in the order they were added. Scanning from the end finds
        // the most recently added DialogFragment.
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment) {
                return (AlertDialog) ((DialogFragment) fragments.get(i)).getDialog();
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // A null dialog and a missing view both give "", so a text check is false until the dialog
        // and its view exist.
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The partner's profile, opened from the live header. */
    private View partnerProfile() {
        // A direct click on the header container; the profile fragment is then added by a fragment
        // transaction, so its tag is polled.
        onScreen(R.id.header_profile_container).performClick();
        FragmentManager fm = main.getSupportFragmentManager();
        TestApp.await("partner profile", () -> fm.findFragmentByTag(ProfileUserFragment.TAG) != null);
        return fm.findFragmentByTag(ProfileUserFragment.TAG).getView();
    }

    private static String uid() {
        return ChatSoftService.get().getCurrentUser().getUid();
    }

    private static String credential() {
        // The login credential kept in the prefs, or "" if none is stored; the direct API calls in
        // the tests authenticate with it.
        return AloApplicationPrefs.getPrefs().getString("app_login_credential", "");
    }

    @Test
    public void matchAndConnect() {
        openDiscover(TestApp.newEmail(), true);
        // the gender filter of the prefs, off the free default, costs 2 of the 100 stars
        AloApplicationPrefs.getPrefs().putString("matching_gender", "Female");
        goLive();
        TestApp.await("app waiting", this::waiting);
        AloApplicationPrefs.getPrefs().putString("matching_gender", "");
        Peer peer = join(new Peer("female"));
        // The peer reports the app's logged-in user as its partner, so the server paired the two.
        assertEquals(uid(), peer.partner());
        assertEquals(peer.account.getUser().getProperty().getCountryName(), shownText(R.id.header_subtitle));
        // A freshly made partner shows 0 likes.
        assertEquals("0", shownText(R.id.header_like_text));
        assertEquals("English", shownText(R.id.say_hello_text));
        // Read straight from the server: 100 stars minus the filter's 2 gives 98. The screen is
        // then awaited to show the same figure.
        assertEquals(98, new StarApiCommand().credential(credential()).buildApi().toBlocking().first().getStar());
        TestApp.await("balance shown", () -> shownText(R.id.decor_coin).equals("98"));
        stop(peer);
    }

    @Test
    public void skipHangsUpAndMatchesAnew() {
        Peer first = connect();
        View skipView = skipCard();
        assertEquals(first.account.getUser().getNameDisplay(),
                ((TextView) skipView.findViewById(R.id.display_name)).getText().toString());
        // Tapped through the window, so the tap reaches whatever lies on top of the skip button.
        tap(skipView.findViewById(R.id.btn_skip));
        // Skipping scrolls the R.id.pager view, so its frames are pumped before the first peer can
        // be told.
        swipeFrames(R.id.pager);
        TestApp.await("first partner told", () -> first.closed);
        // join waits again for the waiting text, so the second peer asks only after the app has
        // queued anew.
        Peer second = join(new Peer("female"));
        assertEquals(uid(), second.partner());
        stop(second);
    }

    @Test
    public void zoomedRemoteVideoPansWithTheFinger() {
        Peer peer = connect();
        RtcSurfaceView remote = (RtcSurfaceView) onScreen(R.id.remote_video_view);
        float x = remote.getWidth() / 2f;
        float y = remote.getHeight() / 2f;
        // a double tap zooms in
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the centre make the double tap.
        for (long at : new long[]{t, t + 100}) {
            remote.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            remote.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Advances the clock a second so that delayed work posted by the gesture runs before
        // isZoomed is polled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestApp.await("zoomed in", remote::isZoomed);
        // a drag up and to the left moves the viewport down as it moves it right
        RectF before = remote.getCurrentViewport();
        t = SystemClock.uptimeMillis();
        remote.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        remote.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x - 60, y - 60, 0));
        // The viewport is read after the move and before the up event. A drag of -60 px on both
        // axes should then show both edges larger.
        RectF after = remote.getCurrentViewport();
        remote.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x - 60, y - 60, 0));
        assertTrue(after.left > before.left);
        assertTrue(after.top > before.top);
        stop(peer);
    }

    @Test
    public void connectTimeoutMovesOnAndCancelLeavesTheQueue() {
        openDiscover(TestApp.newEmail(), true);
        goLive();
        Peer silent = new Peer("female");
        // The silent peer is matched but is left passive, so the app's connection attempt can only
        // time out.
        silent.passive = true;
        TestApp.await("app waiting", this::waiting);
        silent.discover();
        String name = silent.account.getUser().getNameDisplay();
        // While connecting, the partner's name shows in the waiting area's name text.
        TestApp.await("connecting", () -> shownText(R.id.ads_top_comment_display_name).equals(name));
        // Nine seconds on, the peer is still not told; one more second later it is. This places
        // the connect timeout between 9 and 10 seconds.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(silent.closed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        swipeFrames(R.id.pager);
        TestApp.await("silent partner told", () -> silent.closed);
        TestApp.await("app waiting again", this::waiting);

        // stop while waiting cancels the request: two new users are then paired with each other
        tap(onScreen(R.id.wait_stop_button));
        TestApp.await("ready page", this::onReadyPage);
        Peer a = new Peer("female");
        Peer b = new Peer("female");
        a.discover();
        b.discover();
        // a and b are matched with each other rather than with the app, which shows the app's
        // request was removed from the queue.
        TestApp.await("a and b paired", () -> b.uid().equals(a.partner()));
        a.hangUp();
        b.hangUp();
    }

    @Test
    public void likeAndDislikeThePartner() {
        Peer peer = connect();
        // Clicking the right pane counts as a like; a fresh account's 100 stars drop to 99.
        onScreen(R.id.remote_right_pane).performClick();
        TestApp.await("like counted", () -> shownText(R.id.header_like_text).equals("1"));
        TestApp.await("balance shown", () -> shownText(R.id.decor_coin).equals("99"));
        View profile = partnerProfile();
        profile.findViewById(R.id.btn_dislike).performClick();
        // The dislike costs one more star, so the balance falls from 99 to 98, read from the prefs
        // the app updates.
        TestApp.await("dislike paid", () -> AloApplicationPrefs.getPrefs().getInt("star_coin", 0) == 98);
        profile.findViewById(R.id.close_button).performClick();
        // The partner's counts come from the server, so both votes must have reached it.
        ProfileUser partner = new ProfileApiCommand().fid(peer.uid()).credential(credential()).buildApi()
                .toBlocking().first().getUser();
        assertEquals(1, partner.getLike());
        assertEquals(1, partner.getDislike());
        stop(peer);
    }

    @Test
    public void reportThePartner() {
        Peer peer = connect();
        onScreen(R.id.decor_report_button).performClick();
        TestApp.await("report choices", () -> dialog() != null);
        // Picks the second report choice by position and id; the server is then expected to store
        // it as "behaviour".
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each report is {reporter uid, reported uid, type, time}; the first three are matched.
        TestApp.await("report stored", () -> ServerState.abuseReports().stream().anyMatch(r ->
                r[0].equals(uid()) && r[1].equals(peer.uid()) && r[2].equals("behaviour")));
        stop(peer);
    }

    @Test
    public void chatAndEmoticonBubbles() {
        Peer peer = connect();
        onScreen(R.id.decor_chat_button).performClick();
        ((EditText) onScreen(R.id.send_edit_msg)).setText("hello there");
        onScreen(R.id.say_send_btn).performClick();
        TestApp.await("peer got the text", () -> peer.messages.stream()
                .anyMatch(m -> m.optString("chat").equals("hello there")));
        // The peer's message carries both text and a sticker, so both the bubble text and the
        // sticker image are checked.
        peer.session.sendPeerChatMessage("hi!", "sticker_007", peer.session.getCallId());
        TestApp.await("bubble", () -> shownText(R.id.say_text).equals("hi!"));
        assertNotNull(onScreen(R.id.say_sticker_imageview));
        stop(peer);
    }

    @Test
    public void penStrokesReplayOnTheOtherSide() {
        Peer peer = connect();
        // the skip card's Show uncovers the live page and its buttons
        tap(skipCard().findViewById(R.id.btn_show));
        onScreen(R.id.decor_pen_button).performClick();
        // Lets the pen board open before touches are sent to it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View board = onScreen(R.id.paint_local_layout);
        long t = SystemClock.uptimeMillis();
        // Down, move and up make one stroke; with the undo, the peer should get exactly the five
        // commands listed below, in order.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 40, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
        tap(onScreen(R.id.picker_undo_button));
        List<String> sent = Arrays.asList("clear", "drawstart", "drawmiddle", "drawend", "undo");
        TestApp.await("peer got the stroke", () -> sent.equals(peer.messages.stream()
                .map(m -> m.optJSONObject("pen").optString("cmd")).collect(Collectors.toList())));
        // Index 1 is the drawstart message, and it carries the local board's size.
        JSONObject start = peer.messages.get(1).optJSONObject("pen");
        assertEquals(board.getWidth(), start.optJSONObject("board").optInt("width"));

        PainterLayout remote = (PainterLayout) onScreen(R.id.paint_remote_layout);
        // Three messages that the remote board is awaited to replay as one stroke, giving one undo
        // step.
        peer.session.sendPeerPenMessage(17, new PenDataSet(0xCC112233, 5, 320, 480, 10, 10));
        peer.session.sendPeerPenMessage(18, new PenDataSet(50, 50));
        peer.session.sendPeerPenMessage(20, new PenDataSet(90, 90));
        TestApp.await("stroke replayed", () -> remote.getUndoCount() == 1);
        // The awaits show that code 2 moves the stroke from the undo stack to the redo stack, and
        // that code 1 then empties the redo stack.
        peer.session.sendPeerPenMessage(2, null);
        TestApp.await("stroke undone", () -> remote.getUndoCount() == 0 && remote.getRedoCount() == 1);
        peer.session.sendPeerPenMessage(1, null);
        TestApp.await("board cleared", () -> remote.getRedoCount() == 0);
        stop(peer);
    }

    @Test
    public void withoutPhotoTheGateAsksForOne() {
        openDiscover(TestApp.newEmail(), false);
        goLive();
        TestApp.await("photo dialog", () -> text(dialog(), androidx.appcompat.R.id.alertTitle)
                .equals(main.getString(R.string.selectphoto)));
        assertEquals(main.getString(R.string.camera), dialog().getListView().getAdapter().getItem(0).toString());
        // The gate keeps the app on the ready page, and no request is made.
        assertTrue(onReadyPage());
        assertFalse(waiting());
    }

    @Test
    public void withoutStarsTheCallAndTheLikeAskForMore() {
        openDiscover(TestApp.newEmail(), true);
        // Both tickets are bought on the server with the account's stars, which leaves the balance
        // the comment below relies on.
        for (String ticket : new String[]{"ticket_gender_7", "ticket_region_7"}) {
            new InAppPurchaseTicketApiCommand().productId(ticket).credential(credential())
                    .appCredential("YOUR_APP_CREDENTIAL").buildApi().toBlocking().first();
        }
        // 0 stars left and no age ticket: the age filter's 2 stars are lacking
        AloApplicationPrefs.getPrefs().putString("matching_age", "18-24");
        goLive();
        TestApp.await("star dialog", () -> text(ShadowDialog.getLatestDialog(), android.R.id.message)
                .equals(main.getString(R.string.preference_discover_popup)));
        // After the star dialog, the app falls back to the ready page.
        TestApp.await("ready page", this::onReadyPage);

        // a free call still connects; a like then lacks stars
        AloApplicationPrefs.getPrefs().putString("matching_age", "");
        goLive();
        Peer peer = join(new Peer("female"));
        View profile = partnerProfile();
        profile.findViewById(R.id.btn_like).performClick();
        TestApp.await("star dialog", () -> text(dialog(), android.R.id.message)
                .equals(main.getString(R.string.enoughstar_popup)));
        profile.findViewById(R.id.close_button).performClick();
        stop(peer);
    }

    @Test
    public void loginElsewhereObsoletesTheChat() {
        String email = TestApp.newEmail();
        openDiscover(email, true);
        goLive();
        TestApp.await("app waiting", this::waiting);
        // A second login with the same e-mail and password; opening its session is what makes the
        // app's chat obsolete.
        Peer elsewhere = new Peer(new AuthIdApiCommand().id(email).password(TestApp.PASSWORD).buildApi()
                .toBlocking().first());
        elsewhere.open();
        TestApp.await("obsoleted dialog", () -> text(dialog(), android.R.id.message)
                .equals(main.getString(R.string.loginlobsoletednoti)));
        // After the obsoleted notice the app leaves the live page. hangUp then closes the second
        // session.
        TestApp.await("ready page", this::onReadyPage);
        elsewhere.hangUp();
    }
}
