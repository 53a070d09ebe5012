/*
 * Drives push delivery end to end under Robolectric. A second account on the local server likes,
 * befriends or gifts stars to the signed-in user, and the test checks how the app shows each push.
 * The single test moves one activity through four states in order: in front, destroyed, screen
 * off, then notifications disabled. Each step depends on the state the previous one left, and
 * notifications are cancelled between steps so every count check starts from zero.
 */
package com.zalleria.alo.apps;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.fragment.app.Fragment;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.zalleria.alo.R;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.util.AloApplicationPrefs;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 29: pushes from the local server reach AloGcmListenerService through the push stand-in and
 * show as the app's state says: in front, closed, screen off, notifications off.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Runs once before any test, so the server that the CallJobsTest REST helpers call is up for
     * every test here.
     */
    @BeforeClass
    public static void server() {
        CallJobsTest.server();
    }

    /**
     * Sends a like through the server's counter endpoint, authenticated with the sender's login
     * credential; the assertion fails the test unless the JSON reply has success true.
     */
    static void like(JSONObject from, JSONObject to) throws Exception {
        assertTrue(CallJobsTest.get("/v1/profile/counter?do=like&fid=" + CallJobsTest.uid(to) + "&login_credential="
                + from.getString("login_credential")).getBoolean("success"));
    }

    /**
     * Returns true only when an attached SimpleDialogFragment has a created dialog whose view tree
     * shows the text. Fragments whose dialog is null are skipped before getWindow is called on it.
     */
    static boolean dialogShows(AloActivity alo, String text) {
        for (Fragment f : alo.getSupportFragmentManager().getFragments()) {
            if (f instanceof SimpleDialogFragment && ((SimpleDialogFragment) f).getDialog() != null
                    && CallJobsTest.shows(((SimpleDialogFragment) f).getDialog().getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushesInFrontAndBehind() throws Exception {
        JSONObject other = CallJobsTest.signUp("");
        ActivityController<AloActivity> controller = TestApp.signUpAndStartMain(TestApp.newEmail());
        AloActivity alo = controller.get();
        JSONObject me = CallJobsTest.appUser();
        // The Robolectric shadow of this manager records every posted notification, and the size
        // and content checks below read from it.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // app in front: a like shows a dialog, no notification
        like(other, me);
        // The expected text is the receive_like string formatted with the liker's current display
        // name, the same text the dialog is searched for.
        String liked = RuntimeEnvironment.getApplication().getString(R.string.receive_like, CallJobsTest.name(other));
        TestApp.await("like dialog", () -> dialogShows(alo, liked));
        // Checked after the dialog has appeared, so a notification posted along with it would
        // already be counted.
        assertEquals(0, shadowOf(notifications).size());

        // a bare '%' in a pushed text does not lose the push
        assertTrue(CallJobsTest.get("/v1/profile/name_display?name_display=50%25%20off&login_credential="
                + other.getString("login_credential")).getBoolean("success"));
        // Keeps the local profile JSON in step with the renamed server profile, so the
        // friend-request text built below from CallJobsTest.name(other) uses "50% off".
        other.getJSONObject("user_info").put("name_display", "50% off");
        like(other, me);
        // "50% off" is passed as a format argument, so its '%' is data here and is not parsed as a
        // format specifier.
        String likedPercent = RuntimeEnvironment.getApplication().getString(R.string.receive_like, "50% off");
        TestApp.await("like dialog of '50% off'", () -> dialogShows(alo, likedPercent));

        // app closed: a friend request becomes a notification
        controller.pause().stop().destroy();
        assertTrue(CallJobsTest.get("/v1/friend?do=request&fid=" + CallJobsTest.uid(me) + "&login_credential="
                + other.getString("login_credential")).getBoolean("success"));
        TestApp.await("notification", () -> shadowOf(notifications).size() == 1);
        // String.format fills addfriend_noti with the sender's name, now "50% off". The first
        // posted notification's content text must equal it exactly.
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.addfriend_noti), CallJobsTest.name(other)),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());

        // screen off: a star gift becomes a notification and the over-lock-screen notice
        notifications.cancelAll();
        // Marks the device non-interactive through the PowerManager shadow, which is the
        // screen-off state this step needs.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertTrue(CallJobsTest.get("/v1/inventory2/gift_star?to=" + CallJobsTest.uid(me) + "&star=1&login_credential="
                + other.getString("login_credential")).getBoolean("success"));
        // getNextStartedActivity pops the shadow's queue, so each poll consumes one started
        // intent. The await retries until an AlterGcmActivity intent carrying type gift_star turns
        // up.
        TestApp.await("notice over the lock screen", () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(AlterGcmActivity.class.getName())
                    && "gift_star".equals(started.getStringExtra("type"));
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stargift_noti),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());

        // notifications off: the next push shows nothing
        notifications.cancelAll();
        // Turns the notification option off directly in the app prefs, without going through the
        // settings screen.
        AloApplicationPrefs.getPrefs().putBoolean("options_notification", false);
        like(other, me);
        // A dropped push leaves nothing to wait for, so the test lets two seconds of wall time
        // pass before asserting that no notification was posted.
        long until = System.currentTimeMillis() + 2000;
        TestApp.await("push handled", () -> System.currentTimeMillis() > until);
        assertEquals(0, shadowOf(notifications).size());
    }
}
