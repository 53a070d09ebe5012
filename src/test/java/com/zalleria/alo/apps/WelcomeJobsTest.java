/*
 * Runs the start screen's jobs end to end under Robolectric. Each test launches WelcomeActivity
 * from the launcher intent, types into or clicks its views, waits with TestApp.await for
 * background work, then checks the application prefs, the next started activity, or the dialog or
 * field error shown. Accounts are made and checked directly on the local server over HTTP through
 * sHttp, which the class setup builds once after the server starts. Tests that need a logged-out
 * or remembered state write app_login_credential before launching. Helpers find dialogs among the
 * fragment manager's DialogFragments and space repeated clicks past the buttons' debounce.
 */
package com.zalleria.alo.apps;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.TestApp;
import com.zalleria.alo.util.Prefs;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import localserver.AccountState;
import localserver.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the start screen (JOBS.md 1-4, 33): start-up, e-mail log-in, e-mail sign-up, Facebook
 * and Google sign-in, auto-login, driven through WelcomeActivity and its fragments against the
 * local server; then the error paths of the forms.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobsTest {

    /**
     * Used both for server-side sign-ups and for typing into the forms, so a form log-in matches
     * the account serverSignUp made; it passes the password check that "abc" fails in the
     * error-path test.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Runs once for the whole class, so every test shares one server and one client; sHttp stays
     * null until this has run.
     */
    @BeforeClass
    public static void startServer() {
        TestApp.server();
        // built once the server has written the truststore the JVM's TLS reads
        sHttp = new OkHttpClient();
    }

    /** The user granted camera and microphone before, except in the first start. */
    @Before
    public void grantCameraAndMicrophone() {
        // Runs before each test, so only the start test, which denies both permissions again, sees
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    // ---- job 1: start

    @Test
    public void startRegistersThePushTokenAndAsksForCameraAndMicrophone() {
        Application app = RuntimeEnvironment.getApplication();
        // Denied here so the activity finds both missing at start and asks for them.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<WelcomeActivity> controller = start();
        WelcomeActivity activity = controller.get();
        // the activity's own loader, next to the fragments (which have loaders of their own)
        View loader = ((ViewGroup) activity.findViewById(R.id.fragment_container).getParent()).getChildAt(1);
        // Visible right after setup because the push token is still being registered; the await
        // below waits for it to turn GONE.
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("login") instanceof LoginFragment);
        // The request must use code 1 and list camera before microphone, the order the denial
        // below repeats.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);

        TestApp.await("the push token", () -> loader.getVisibility() == View.GONE);
        // Once the loader is gone, the stored token must carry the "gcm-" prefix and be flagged as
        // sent to the token server.
        assertTrue(prefs().getString("app_push_token", "").startsWith("gcm-"));
        assertTrue(prefs().getBoolean("app_sent_to_token_server", false));

        // refused: on the next resume a notice offers the app's settings page
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The denial is delivered by hand, with the camera rationale set just above, so the next
        // resume shows the notice; the results array matches requestedPermissions index by index.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Pausing and resuming is what lets the activity check the refusal and show the notice.
        controller.pause().resume();
        dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getNextStartedActivity removes each intent it returns, so the poll skips any other
        // started activity until the app-details settings intent appears.
        TestApp.await("the settings page", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction());
        });
    }

    @Test
    public void withoutNetworkTheNoticeClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection at start.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomeActivity activity = launch();
        AlertDialog dialog = dialog(activity);
        assertEquals(activity.getString(R.string.error_can_not_use_network),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The notice's positive button must finish the activity; the await polls isFinishing.
        TestApp.await("the app closing", activity::isFinishing);
    }

    // ---- job 2: e-mail log-in

    @Test
    public void logInWithEmailStoresTheUserAndOpensTheMainScreen() throws Exception {
        String email = TestApp.newEmail();
        // The account exists on the server before the form is used, so the log-in can succeed.
        serverSignUp(email);
        WelcomeActivity activity = launch();
        type(activity, R.id.email, email);
        type(activity, R.id.password, PASSWORD);
        activity.findViewById(R.id.login_button).performClick();

        awaitMainScreen(activity);
        assertEquals(email, prefs().getString("user_info_email", ""));
        assertFalse(prefs().getString("si_token", "").isEmpty());
        // Reads the profile of "me" with the stored credential; a matching uid shows the
        // credential belongs to the stored user.
        JsonObject me = server("GET", "v1/profile?fid=me&login_credential="
                + prefs().getString("app_login_credential", ""));
        assertEquals(prefs().getString("user_info_uid", ""), me.getAsJsonObject("result").get("uid").getAsString());
        // AccountState reads the server's side directly: the server holds the same push token the
        // app stored.
        assertEquals(prefs().getString("app_push_token", ""), AccountState.pushToken(email));
    }

    // ---- job 3: e-mail sign-up

    @Test
    public void signUpWithEmailCreatesTheAccountAndOpensTheMainScreen() throws Exception {
        WelcomeActivity activity = launch();
        activity.findViewById(R.id.signup_button).performClick();
        TestApp.await("the sign-up form", () -> activity.getSupportFragmentManager().findFragmentByTag("signup") != null);
        // a hyphenated label before the top-level one is a valid address
        String email = TestApp.newEmail().replace("@mail.example", "@mail.my-site.example");
        type(activity, R.id.email, email);
        type(activity, R.id.password, PASSWORD);
        // The test expects the year list's item at position 7 to be the year twenty years before
        // the current one.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 20;
        activity.findViewById(R.id.birth_year).performClick();
        pick(activity, 7);
        pick(activity, 1); // the gender picker opens after the year
        activity.findViewById(R.id.signup_button).performClick();

        awaitMainScreen(activity);
        assertEquals(email, prefs().getString("user_info_email", ""));
        // Position 1 of the gender picker is expected to store "female".
        assertEquals("female", prefs().getString("user_info_gender", ""));
        assertEquals(year, prefs().getInt("user_info_birth_year", 0));
        // the server keeps the account: it logs in with the password
        assertTrue(serverLogIn(email, PASSWORD).get("success").getAsBoolean());
    }

    // ---- job 4: Facebook and Google

    @Test
    public void facebookAndGoogleSignInOpenTheMainScreen() {
        WelcomeActivity activity = launch();
        // The Facebook button needs no permission step before the main screen opens.
        activity.findViewById(R.id.facebook_login_button).performClick();
        awaitMainScreen(activity);
        assertEquals("facebook", prefs().getString("user_info_id_type", ""));

        // Clearing the credential keeps the next start from logging in again on its own.
        prefs().putString("app_login_credential", ""); // logged out
        ActivityController<WelcomeActivity> controller = start();
        WelcomeActivity second = controller.get();
        second.findViewById(R.id.google_login_button).performClick();
        // contacts are asked for first; the sign-in goes on when the screen is back
        ShadowActivity.PermissionsRequest request = shadowOf(second).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Granted in the shadow before the result is delivered, so a later permission check finds
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Pausing before the result and resuming after stands in for the system permission dialog
        // covering the screen; the sign-in goes on at resume.
        controller.pause();
        second.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        TestApp.await("the account picker", () -> true);
        // The account picker is started for a result; the test answers with RESULT_OK and the
        // picker's own intent as data.
        ShadowActivity.IntentForResult picker = shadowOf(second).getNextStartedActivityForResult();
        assertNotNull("account picker", picker);
        shadowOf(second).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent);
        awaitMainScreen(second);
        assertEquals("google", prefs().getString("user_info_id_type", ""));
        assertEquals("tester@gmail.example", prefs().getString("user_info_email", ""));
    }

    // ---- job 33: auto-login

    @Test
    public void storedCredentialLogsInAgain() throws Exception {
        String email = TestApp.newEmail();
        JsonObject account = serverSignUp(email);
        // Stores a credential the server issued, as if left from an earlier session.
        prefs().putString("app_login_credential", account.get("login_credential").getAsString());
        WelcomeActivity activity = launch();
        // Checked right after launch: with a stored credential the container holds the
        // WelcomeFragment instead of the login form.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WelcomeFragment);

        awaitMainScreen(activity);
        assertEquals(email, prefs().getString("user_info_email", ""));
        assertFalse(prefs().getString("si_token", "").isEmpty());
    }

    @Test
    public void aCredentialTheServerNoLongerKnowsLeadsToTheLoginForm() {
        // A credential string the server never issued.
        prefs().putString("app_login_credential", "forgotten");
        WelcomeActivity activity = launch();
        TestApp.await("the login form", () -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        // The app falls back to the form without starting any other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- error paths

    @Test
    public void logInRefusesMalformedEmailShortPasswordAndWrongPassword() throws Exception {
        String email = TestApp.newEmail();
        serverSignUp(email);
        WelcomeActivity activity = launch();
        // This address has no dot after the at sign; the check runs at the click, so the error is
        // read without waiting.
        type(activity, R.id.email, "user@mail");
        type(activity, R.id.password, PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(activity.getString(R.string.login_invalid_email), error(activity, R.id.email_container));

        type(activity, R.id.email, email);
        type(activity, R.id.password, "abc");
        // Same button within 500 ms would be ignored, hence the spaced click.
        clickAgain(activity, R.id.login_button);
        // A valid address clears the email error set by the first click.
        assertNull(error(activity, R.id.email_container));
        assertEquals(activity.getString(R.string.signup_passwordcheck), error(activity, R.id.password_container));

        // Well formed but wrong, so only the server can refuse it and the refusal arrives later.
        type(activity, R.id.password, PASSWORD + "x");
        clickAgain(activity, R.id.login_button);
        TextView message = activity.findViewById(R.id.login_error);
        TestApp.await("the refusal", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.login_invalid_user_information), message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused log-in must leave the stored credential empty.
        assertEquals("", prefs().getString("app_login_credential", ""));
    }

    @Test
    public void signUpRefusesARegisteredEmail() throws Exception {
        String email = TestApp.newEmail();
        // The e-mail is registered first so the form's sign-up with it is refused.
        serverSignUp(email);
        WelcomeActivity activity = launch();
        activity.findViewById(R.id.signup_button).performClick();
        TestApp.await("the sign-up form", () -> activity.getSupportFragmentManager().findFragmentByTag("signup") != null);
        type(activity, R.id.email, email);
        type(activity, R.id.password, PASSWORD);
        activity.findViewById(R.id.birth_year).performClick();
        // First items of the year and gender lists; their values do not matter since the server
        // refuses the e-mail.
        pick(activity, 0);
        pick(activity, 0);
        activity.findViewById(R.id.signup_button).performClick();

        TextView message = activity.findViewById(R.id.signup_error);
        TestApp.await("the refusal", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.signup_emailcheck), message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- helpers

    /** Starts the app from its launcher entry. */
    private static ActivityController<WelcomeActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent also checks that WelcomeActivity is the app's launcher
        // entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // Runs the tasks posted to the main thread, such as fragment transactions, so callers find
        // the fragments at once.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Starts the app and waits, as the user does, until the loader is gone. */
    private static WelcomeActivity launch() {
        WelcomeActivity activity = start().get();
        // Waits on the prefs flag that the start test sees set once the loader is gone.
        TestApp.await("the push token", () -> prefs().getBoolean("app_sent_to_token_server", false));
        return activity;
    }

    private static Prefs prefs() {
        return SoftFactory.get().getApplicationPrefs();
    }

    private static void awaitMainScreen(Activity activity) {
        // Drains the started intents, returning true at the first one for AloActivity; any intents
        // before it are dropped.
        TestApp.await("AloActivity", () -> {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(AloActivity.class.getName())) {
                    return true;
                }
            }
            return false;
        });
        // The welcome screen must finish itself once it opens the main screen.
        assertTrue(activity.isFinishing());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        // A field with no error returns null, which lets tests assert that an error was cleared.
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The form's buttons drop a click within 500 ms of the previous one. */
    private static void clickAgain(Activity activity, int id) throws InterruptedException {
        // Sleeps on the test thread, 100 ms past the 500 ms window.
        Thread.sleep(600);
        activity.findViewById(id).performClick();
    }

    /** Picks an item of the list dialog on top. */
    private static void pick(FragmentActivity activity, int position) {
        TestApp.await("a list dialog", () -> topDialog(activity) != null);
        ListView list = topDialog(activity).getListView();
        // Builds the item's view from the adapter and passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.await("the pick", () -> true);
    }

    private static AlertDialog topDialog(FragmentActivity activity) {
        AlertDialog found = null;
        // When several dialogs are showing, the last one in the fragment list wins; the cast
        // expects an AlertDialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                found = (AlertDialog) ((DialogFragment) f).getDialog();
            }
        }
        return found;
    }

    private static AlertDialog dialog(FragmentActivity activity) {
        // Waits for a showing dialog, then looks it up again to return it.
        TestApp.await("a dialog", () -> topDialog(activity) != null);
        return topDialog(activity);
    }

    // ---- the local server, reached directly

    private static OkHttpClient sHttp;

    private static JsonObject server(String method, String path) throws Exception {
        // LocalServer.start() supplies the REST base URL to which the path is appended.
        Request.Builder request = new Request.Builder().url(LocalServer.start().restUrl() + path);
        if (method.equals("POST")) {
            // OkHttp needs a body for POST; all fields travel in the query string, so it is empty.
            request.post(RequestBody.create(null, new byte[0]));
        }
        // try-with-resources closes the response after its body is read.
        try (okhttp3.Response response = sHttp.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private static JsonObject serverSignUp(String email) throws Exception {
        // Only the e-mail varies, so each fresh TestApp.newEmail() makes a new account with the
        // same password, birthday and gender.
        return server("POST", "v1/users?id_type=email&birthday=19901231&gender=male&id=" + email
                + "&password=" + PASSWORD);
    }

    private static JsonObject serverLogIn(String email, String password) throws Exception {
        // Used after the form sign-up to confirm the server kept the account; the caller reads the
        // reply's success flag.
        return server("GET", "v1/auth?type=email&id=" + email + "&password=" + password);
    }
}
