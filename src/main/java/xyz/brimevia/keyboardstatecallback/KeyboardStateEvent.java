/*
 * Each call adds two listeners. A global layout listener on the activity's root view measures
 * after every layout. An application lifecycle callback removes that layout listener, and then
 * itself, when this activity is destroyed. The keyboard state is first measured when the layout
 * listener is built. A keyboard already open at that moment therefore causes no callback until it
 * changes.
 */
package xyz.brimevia.keyboardstatecallback;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a KeyboardStateCallback when the soft keyboard shows or hides in an activity. The keyboard
 * counts as shown while the window's visible frame is more than a quarter shorter than the root
 * view. The callback hears only changes, and is dropped when the activity is destroyed.
 */
public class KeyboardStateEvent {
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.25f;

    private KeyboardStateEvent() {
    }

    public static void setEventListener(final Activity activity, final KeyboardStateCallback callback) {
        // getRootView climbs to the window's top view, so its height is measured in the same
        // window as the visible display frame.
        final View root = activity.findViewById(android.R.id.content).getRootView();

        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect mVisibleFrame = new Rect();
            // Measured once at construction and then updated only on a change, so each callback
            // reports a real switch.
            private boolean mShown = isKeyboardShown();

            private boolean isKeyboardShown() {
                root.getWindowVisibleDisplayFrame(mVisibleFrame);
                int rootHeight = root.getHeight();
                int hiddenHeight = rootHeight - mVisibleFrame.height();
                // Take a root 2000 pixels high with a visible frame of 1200: 800 hidden pixels
                // exceed 500, so the keyboard counts as shown. A 100-pixel gap stays under 500 and
                // counts as hidden. Before the first layout the height is 0, which counts as
                // hidden.
                return rootHeight > 0 && hiddenHeight > rootHeight * KEYBOARD_MIN_HEIGHT_RATIO;
            }

            @Override
            public void onGlobalLayout() {
                boolean shown = isKeyboardShown();
                if (shown != mShown) {
                    mShown = shown;
                    callback.onKeyboardStateChanged(shown);
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // Lifecycle callbacks arrive for every activity of the application, so only the
                // activity given here ends the registration.
                if (destroyed == activity) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
