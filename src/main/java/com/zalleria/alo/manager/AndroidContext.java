/*
 * Holds the Application and counts live instances for each Activity class. The constructor
 * registers the object for lifecycle callbacks, onActivityCreated increments the count for the
 * activity's class and onActivityDestroyed decrements it. isRunning reports whether any instance
 * of a class is between those two calls. The count map is guarded by this object's lock.
 * instance() returns null until initialize has run.
 */
package com.zalleria.alo.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide access to the Application, and which activities are running (created and not yet destroyed).
 * AloApplication initialises it.
 */
public class AndroidContext implements Application.ActivityLifecycleCallbacks {

    private static AndroidContext sInstance;

    private final Application mApplication;
    /**
     * Keyed by the exact runtime class, so a subclass is counted separately from its parent class.
     */
    private final Map<Class<?>, Integer> mRunning = new HashMap<>();

    private AndroidContext(Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public static synchronized void initialize(Application application) {
        sInstance = new AndroidContext(application);
    }

    public static AndroidContext instance() {
        return sInstance;
    }

    public Application getApplication() {
        return mApplication;
    }

    public synchronized boolean isRunning(Class<? extends Activity> activityClass) {
        Integer count = mRunning.get(activityClass);
        return count != null && count > 0;
    }

    public boolean isRtlMode() {
        // Reads the default locale on each call rather than any activity's configuration.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Integer count = mRunning.get(activity.getClass());
        mRunning.put(activity.getClass(), count == null ? 1 : count + 1);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        Integer count = mRunning.get(activity.getClass());
        // An entry whose count reaches 0 stays in the map, and isRunning treats 0 as not running.
        if (count != null) {
            mRunning.put(activity.getClass(), count - 1);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
