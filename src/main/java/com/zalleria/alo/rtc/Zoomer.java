package com.zalleria.alo.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom level from a start to an end value over the platform's short animation time. The
 * owner polls computeZoom() from its render loop and reads getCurrentZoom(); when the animation
 * reaches its end, the listener hears onZoomComplete().
 */
class Zoomer {

    interface OnZoomCompleteListener {
        void onZoomComplete();
    }

    private final Interpolator mInterpolator = new DecelerateInterpolator();
    private final int mAnimationDurationMillis;
    private final OnZoomCompleteListener mListener;
    private boolean mFinished = true;
    private float mStartZoom;
    private float mEndZoom;
    private float mCurrentZoom;
    private long mStartRTC;

    Zoomer(Context context, OnZoomCompleteListener listener) {
        mAnimationDurationMillis = context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mListener = listener;
    }

    /**
     * Stops the animation where it is; finished = false leaves it running.
     */
    void forceFinished(boolean finished) {
        mFinished = finished;
    }

    /**
     * Starts a zoom from startZoom to endZoom. Returns false, starting nothing, when both are the
     * same.
     */
    boolean startZoom(float startZoom, float endZoom) {
        if (startZoom == endZoom) {
            return false;
        }
        mStartRTC = SystemClock.elapsedRealtime();
        mStartZoom = startZoom;
        mEndZoom = endZoom;
        mCurrentZoom = startZoom;
        mFinished = false;
        return true;
    }

    /**
     * Moves the current zoom to the present time. Returns true while the animation runs; the step
     * that reaches the end value returns false and notifies the listener instead.
     */
    boolean computeZoom() {
        if (mFinished) {
            return false;
        }

        long elapsed = SystemClock.elapsedRealtime() - mStartRTC;
        if (elapsed >= mAnimationDurationMillis) {
            mFinished = true;
            mCurrentZoom = mEndZoom;
            if (mListener != null) {
                mListener.onZoomComplete();
            }
            return false;
        }

        float t = elapsed * 1f / mAnimationDurationMillis;
        mCurrentZoom = mStartZoom + (mEndZoom - mStartZoom) * mInterpolator.getInterpolation(t);
        return true;
    }

    float getCurrentZoom() {
        return mCurrentZoom;
    }
}
