/*
 * Lazily creates one shared factory that hands out AloTrackerBuilder instances bound to the
 * application context.
 */
package com.zalleria.alo.alortc;

import android.content.Context;
import android.text.TextUtils;

import com.zalleria.alo.manager.AndroidContext;

public class AloTrackerFactory {

    /**
     * The only version string for which AloTrackerBuilder.build returns an aggregator.
     */
    public static final String TYPE_CASCADE_TRACKER = "type_cascade_tracker";

    private static AloTrackerFactory sInstance;

    public static void initialize() {
        if(sInstance == null) {
            sInstance = new AloTrackerFactory();
        }
    }

    public static AloTrackerFactory get() {
        initialize();
        return sInstance;
    }

    /**
     * Returns null for a null or empty name; any other name gets a builder, though build only
     * produces a tracker for TYPE_CASCADE_TRACKER.
     */
    public AloTrackerBuilder getBuilder(String name) {
        AloTrackerBuilder ret = null;

        if(!TextUtils.isEmpty(name)) {
            Context context = AndroidContext.instance().getApplication();
            ret = new AloTrackerBuilder(context, name);
        }

        return ret;
    }

};
