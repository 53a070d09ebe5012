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
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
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

    private ViewPager discoverPager() {
        return main.findViewById(R.id.video_chat_pager);
    }

    /** The app waits on the live page, a peer joins: both ends connected. */
    private Peer connect() {
        openLive(true);
        Peer peer = new Peer("female");
        peer.discover();
        String name = peer.account.getUser().getNameDisplay();
        TestApp.await("partner in header", () -> texts(R.id.header_title).contains(name));
        TestApp.await("peer connected", () -> peer.iceConnected);
        TestApp.await("app connected", () -> ChatSoftService.get().getChatState() == 769);
        return peer;
    }

    /** The stop button of the page on screen: back to the ready page, the partner gets bye. */
    private void stop(Peer peer) {
        onScreen(R.id.decor_stop_button).performClick();
        TestApp.await("ready page", () -> discoverPager().getCurrentItem() == 0);
        TestApp.await("partner told", () -> peer.closed);
    }

    /** The shown view with this id on the live page in view (the live pager keeps a second page aside). */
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
        throw new AssertionError("no view on screen: " + main.getResources().getResourceEntryName(id));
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
    public void matchAndConnect() {
        Peer peer = connect();
        assertTrue(texts(R.id.header_subtitle).contains(peer.account.getUser().getProperty().getCountryName()));
        stop(peer);
    }
}
