package com.zalleria.alo.rtc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.apps.AloActivity;
import com.zalleria.alo.apps.SkipViewFragment;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.network.StarApiCommand;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Discover tab: the app (AloActivity) and a second user (Peer) matched by the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class RandomChatTest {

    private AloActivity main;

    @BeforeClass
    public static void server() {
        TestApp.server();
    }

    /** Signs up, opens the Discover tab and swipes from the ready page to the live page. */
    private void openLive(boolean photo) {
        main = TestApp.signUpAndOpenMain();
        AloApplicationPrefs.getPrefs().putBoolean("profile_photo_enrolled", photo);
        ((ViewPager) main.findViewById(R.id.content_pager)).setCurrentItem(2);
        TestApp.await("discover tab", () -> main.findViewById(R.id.video_chat_pager) != null);
        discoverPager().setCurrentItem(1);
    }

    /** Robolectric draws no frames: run the live pager's scroll frames for one second. */
    private void swipeFrames() {
        View pager = main.findViewById(R.id.pager);
        for (int ms = 0; ms < 1000; ms += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }

    private ViewPager discoverPager() {
        return main.findViewById(R.id.video_chat_pager);
    }

    private static String credential() {
        return AloApplicationPrefs.getPrefs().getString("app_login_credential", "");
    }

    /** The app waits on the live page, a peer joins: both ends connected. */
    private Peer connect() {
        openLive(true);
        return join(new Peer("female"));
    }

    private Peer join(Peer peer) {
        TestApp.await("app waiting", this::waiting);
        peer.discover();
        String name = peer.account.getUser().getNameDisplay();
        TestApp.await("partner in header", () -> texts(R.id.header_title).contains(name));
        TestApp.await("peer connected", () -> peer.iceConnected);
        TestApp.await("app connected", () -> onScreen(R.id.decor_stop_button) != null);
        return peer;
    }

    /** The stop button of the page on screen: back to the ready page, the partner gets bye. */
    private void stop(Peer peer) {
        onScreen(R.id.decor_stop_button).performClick();
        TestApp.await("ready page", () -> discoverPager().getCurrentItem() == 0);
        TestApp.await("partner told", () -> peer.closed);
    }

    /** The shown view with this id on the live page in view, or null (the live pager keeps a second page aside). */
    private View onScreen(int id) {
        List<View> found = new ArrayList<>();
        collect(main.getWindow().getDecorView(), id, found);
        for (View v : found) {
            View page = v;
            while (page.getParent() instanceof View && ((View) page.getParent()).getId() != R.id.pager) {
                page = (View) page.getParent();
            }
            if (v.isShown() && page.getLeft() == ((View) page.getParent()).getScrollX()) return v;
        }
        return null;
    }

    /** The page on screen shows the waiting text (the app has asked for a partner). */
    private boolean waiting() {
        View text = onScreen(R.id.ads_top_comment_description);
        return text != null && ((TextView) text).getText().toString().equals(main.getString(R.string.meetingtopcomment));
    }

    private List<String> texts(int id) {
        List<View> found = new ArrayList<>();
        collect(main.getWindow().getDecorView(), id, found);
        List<String> out = new ArrayList<>();
        for (View v : found) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** The AlertDialog of the dialog fragment shown last. */
    private AlertDialog dialog() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment) return (AlertDialog) ((DialogFragment) fragments.get(i)).getDialog();
        }
        throw new AssertionError("no dialog");
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void matchAndConnect() throws Exception {
        main = TestApp.signUpAndOpenMain();
        AloApplicationPrefs.getPrefs().putBoolean("profile_photo_enrolled", true);
        // a gender filter off the free default costs 2 of the 100 stars
        AloApplicationPrefs.getPrefs().putString("matching_gender", "Female");
        ((ViewPager) main.findViewById(R.id.content_pager)).setCurrentItem(2);
        TestApp.await("discover tab", () -> main.findViewById(R.id.video_chat_pager) != null);
        discoverPager().setCurrentItem(1);
        TestApp.await("app waiting", this::waiting);
        AloApplicationPrefs.getPrefs().putString("matching_gender", "");
        Peer peer = join(new Peer("female"));

        assertEquals(uid(), peer.partner());
        assertTrue(texts(R.id.header_subtitle).contains(peer.account.getUser().getProperty().getCountryName()));
        assertTrue(texts(R.id.header_like_text).contains("0"));
        assertEquals(98, AloApplicationPrefs.getPrefs().getInt("star_coin", 0));
        assertEquals(98, new StarApiCommand().credential(credential()).buildApi().toBlocking().first().getStar());
        TestApp.await("coin shown", () -> texts(R.id.decor_coin).contains("98"));
        stop(peer);
    }

    private static String uid() {
        return ChatSoftService.get().getCurrentUser().getUid();
    }

    @Test
    public void skipHangsUpAndMatchesAnew() {
        Peer first = connect();
        Fragment skipView = main.getSupportFragmentManager().findFragmentByTag(SkipViewFragment.TAG);
        assertEquals(first.account.getUser().getNameDisplay(),
                ((TextView) skipView.getView().findViewById(R.id.display_name)).getText().toString());
        skipView.getView().findViewById(R.id.btn_skip).performClick();
        swipeFrames();
        TestApp.await("first partner told", () -> first.closed);
        Peer second = join(new Peer("female"));
        assertEquals(uid(), second.partner());
        stop(second);
    }

    @Test
    public void connectTimeoutMovesOnAndCancelLeavesTheQueue() {
        openLive(true);
        Peer silent = new Peer("female");
        silent.passive = true;
        TestApp.await("app waiting", this::waiting);
        silent.discover();
        TestApp.await("partner in header", () -> texts(R.id.ads_top_comment_display_name).contains(silent.account.getUser().getNameDisplay()));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(silent.closed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        swipeFrames();
        TestApp.await("silent partner told", () -> silent.closed);
        TestApp.await("app waiting again", this::waiting);

        // stop while waiting cancels the request: two new users are paired with each other
        onScreen(R.id.wait_stop_button).performClick();
        TestApp.await("ready page", () -> discoverPager().getCurrentItem() == 0);
        Peer a = new Peer("female");
        Peer b = new Peer("female");
        a.discover();
        b.discover();
        TestApp.await("a and b paired", () -> b.uid().equals(a.partner()));
        a.hangUp();
        b.hangUp();
    }
}
