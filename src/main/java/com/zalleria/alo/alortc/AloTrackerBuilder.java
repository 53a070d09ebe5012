/*
 * Collects the frame width, height, display orientation and mirror flag through chained setters,
 * then builds an AloTrackerAgregator for the requested tracker version. Only the cascade type
 * yields a loaded aggregator; any other version string makes build return null.
 */
package com.zalleria.alo.alortc;

import android.content.Context;

public class AloTrackerBuilder {

    private Context mAppContext;
    private String mVersion;

    // for building
    private int mWidth;
    private int mHeight;
    private int mDisplayOrientation;
    private boolean mMirror;

    public AloTrackerBuilder(Context appContext, String version) {
        mAppContext = appContext;
        mVersion = version;
    }

    /**
     * Values never set stay at 0 and false and are passed to load as they are, so set size and
     * orientation before calling build, since the face size limits are derived from them.
     */
    public AloTrackerAgregator build() {
        AloTrackerAgregator ret = null;
        if(mVersion.equals(AloTrackerFactory.TYPE_CASCADE_TRACKER)) {
            ret = new AloTrackerAgregator();
            ret.load(mAppContext, mWidth, mHeight, mDisplayOrientation, mMirror);
        }

        return ret;
    }

    public AloTrackerBuilder setWidth(int width) {
        mWidth = width;
        return this;
    }

    public AloTrackerBuilder setHeight(int height) {
        mHeight = height;
        return this;
    }

    public AloTrackerBuilder setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        return this;
    }


    public AloTrackerBuilder setMirror(boolean mirror) {
        mMirror = mirror;
        return this;
    }
}
