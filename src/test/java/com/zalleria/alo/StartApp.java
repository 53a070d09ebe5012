/*
 * Starts the app the way the launcher would, then dumps what the first screen shows. The test
 * starts the local server, resolves the launcher activity from the manifest's launch intent, and
 * builds that activity through its full lifecycle. It then runs any services started during
 * startup and drains the main looper. The visible texts are printed depth-first, and the decor
 * view is drawn into a PNG. Native graphics mode is what lets the drawing produce real pixels.
 */
package com.zalleria.alo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the local server, then the app as Android would (the
 * manifest's Application, then its launcher activity), prints the texts on the screen and saves
 * a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * There are no assertions. The test fails only if startup throws or the picture can't be
     * written.
     */
    @Test
    public void start() throws Exception {
        // The server must run before the Application or the activity build any HTTP client.
        TestApp.server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is named by the launch intent, not hard-coded. setup() runs create, start,
        // post-create, resume and visible, in that order.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Robolectric only records started services. Running them here lets startup work that
        // lives in services finish before the screen is read.
        TestApp.runStartedServices();
        // Drains the tasks that the services and the activity posted, so the printed texts reflect
        // their results.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/screen.png");
    }

    /**
     * Walks the view tree depth-first and prints non-empty TextView texts in tree order.
     */
    private static void printTexts(View view) {
        // A view that is not VISIBLE cuts off its whole subtree, so the children of hidden
        // containers are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
