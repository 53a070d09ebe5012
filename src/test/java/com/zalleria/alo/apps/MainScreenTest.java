/*
 * Signs up a new account through TestApp, then checks the main screen's header star count against
 * the server's value and visits every tab of the tab bar. Each tab is chosen with a synthetic
 * touch at its centre. The screen is then settled by idling the main looper and drawing, before
 * asserting the pager's page, the resumed page fragment and where the tab bar and the page sit in
 * the window. Last, it clicks the header's avatar and star pane and checks which fragment fills
 * the target container.
 */
package com.zalleria.alo.apps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.ui.view.TabBarLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import localserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: after sign-up the main screen opens with its header, star count and four pages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() {
        // Runs once, before any test of the class, ahead of the sign-up the test performs.
        TestApp.server();
    }

    @Test
    public void mainScreenShowsStarsAndEachTabShowsItsPage() {
        String email = TestApp.newEmail();
        final AloActivity main = TestApp.signUpAndOpenMain(email);

        // The server's star count, turned into text so it can be compared with the header's label;
        // await polls until the label is shown and matches.
        final String star = String.valueOf(ServerState.star(email));
        final TextView coin = (TextView) main.findViewById(R.id.header_star_coin);
        TestApp.await("star count in the header", () -> coin.isShown() && star.equals(coin.getText().toString()));

        TabBarLayout tabBar = (TabBarLayout) main.findViewById(R.id.tabbar);
        ViewPager pager = (ViewPager) main.findViewById(R.id.content_pager);
        Class<?>[] pages = {FriendsFragment.class, HistoryFragment.class, RandomChatFragment.class,
                SettingsContainerFragment.class};
        // The tabs are visited out of order, ending on index 2, so the pager also moves backwards,
        // from page 3 to page 2.
        for (int i : new int[]{0, 1, 3, 2}) {
            tap(tabBar, i, pages.length);
            settle(main);
            // Once settled, the pager's scroll must rest exactly on the page: its left edge equals
            // the pager's scrollX.
            assertEquals(i, pager.getCurrentItem());
            Fragment page = pageFragment(main, pages[i]);
            assertTrue(pages[i].getSimpleName() + " shown", page.isResumed() && page.getView().isShown()
                    && page.getView().getLeft() == pager.getScrollX());
            // the tab bar sits on the window's bottom; each page but Discover's video ends above it
            int[] bar = new int[2];
            tabBar.getLocationInWindow(bar);
            // The bar's top plus its height must equal the decor view's height, so its bottom is
            // the window's bottom.
            assertEquals(main.getWindow().getDecorView().getHeight(), bar[1] + tabBar.getHeight());
            int[] at = new int[2];
            page.getView().getLocationInWindow(at);
            assertTrue(i == 2 || at[1] + page.getView().getHeight() - page.getView().getPaddingBottom() <= bar[1]);
        }
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(AloVideoFragment.TAG).isAdded());

        // the header's avatar opens the own profile, its star pane the star store
        main.findViewById(R.id.header_profile_container).performClick();
        settle(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.target_fragment_container)
                instanceof ProfileMeFragment);
        // Pops the own profile first, so the star pane's fragment replaces it in the same
        // container.
        main.onBackPressed();
        settle(main);
        main.findViewById(R.id.local_right_pane).performClick();
        settle(main);
        Fragment store = main.getSupportFragmentManager().findFragmentById(R.id.target_fragment_container);
        assertTrue(store instanceof StarStoreFragment && store.getView().isShown());
    }

    private static void tap(TabBarLayout tabBar, int index, int count) {
        // The centre of tab index in a bar split into count equal parts, e.g. width 1080 with 4
        // tabs gives x = 1080 * 1.5 / 4 = 405 for index 1.
        float x = tabBar.getWidth() * (index + 0.5f) / count;
        float y = tabBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tabBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms later at the same point, so the bar sees a tap and not a drag.
        tabBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the tab and page animations run; drawing the screen moves the pager's scroll on. */
    private static void settle(AloActivity main) {
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out:
        // Bitmap.createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 20 rounds of 50 ms give one second of looper time, with a full draw after each round.
        for (int step = 0; step < 20; step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    private static Fragment pageFragment(AloActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // A page that was never added fails the test with its class name.
        throw new AssertionError(type.getSimpleName() + " not added");
    }
}
