package com.zalleria.alo;

import android.Manifest;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalleria.alo.apps.AloActivity;
import com.zalleria.alo.apps.WelcomeActivity;
import com.zalleria.alo.ui.view.SpinnerTextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the local server, unique accounts, waiting for the app's background
 * work, and running the services the app starts, as Android would.
 */
public final class TestApp {

    /** The password of the accounts signUpAndOpenMain creates. */
    public static final String PASSWORD = "secret12";

    private static final AtomicInteger sCounter = new AtomicInteger();

    private TestApp() {
    }

    /** Starts the local server (once per JVM) before anything builds an HTTP client. */
    public static void server() {
        LocalServer.start();
    }

    /** An e-mail no other test has used in this JVM. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "-" + sCounter.incrementAndGet() + "@mail.example";
    }

    /** Runs the main looper until condition holds, failing after 30 seconds. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                ShadowLooper.idleMainLooper();
                runStartedServices();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs each service the app has started since the last call, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Signs up a fresh user (see below) and returns the started main screen. */
    public static AloActivity signUpAndOpenMain() {
        return signUpAndOpenMain(newEmail());
    }

    /**
     * Grants camera, microphone and storage, starts the launcher (WelcomeActivity), goes to its
     * sign-up form, signs up with the given e-mail and PASSWORD, then starts the activity the app
     * started on success (AloActivity) with that intent.
     */
    public static AloActivity signUpAndOpenMain(String email) {
        return signUpAndStartMain(email).get();
    }

    /** As signUpAndOpenMain, but returns the controller, to drive the main screen's lifecycle. */
    public static ActivityController<AloActivity> signUpAndStartMain(String email) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        await("login form", () -> welcome.getSupportFragmentManager().findFragmentByTag("login") != null);
        welcome.getSupportFragmentManager().findFragmentByTag("login").getView()
                .findViewById(R.id.signup_button).performClick();
        await("sign-up form", () -> welcome.getSupportFragmentManager().findFragmentByTag("signup") != null
                && welcome.getSupportFragmentManager().findFragmentByTag("signup").getView() != null);
        View form = welcome.getSupportFragmentManager().findFragmentByTag("signup").getView();
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(PASSWORD);
        ((SpinnerTextView) form.findViewById(R.id.birth_year)).setSelection(10);
        ((SpinnerTextView) form.findViewById(R.id.gender)).setSelection(0);
        form.findViewById(R.id.signup_button).performClick();
        final Intent[] started = new Intent[1];
        await("main screen started", () -> {
            started[0] = shadowOf(welcome).getNextStartedActivity();
            return started[0] != null;
        });
        if (!AloActivity.class.getName().equals(started[0].getComponent().getClassName())) {
            fail("sign-up started " + started[0]);
        }
        ActivityController<AloActivity> main = Robolectric.buildActivity(AloActivity.class, started[0]).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
