package com.zalleria.alo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** Runs the main looper until condition holds, failing after 15 seconds. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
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
}
