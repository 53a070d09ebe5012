/*
 * A process-wide singleton that passes camera frames from the RTC layer to a face-tracking worker
 * that can be swapped, and switches video filters on that worker. The wrapper returned by
 * getFrameSource forwards each frame callback to whichever worker is set at the time, and drops
 * the call while none is set. applyVideo first cancels any pending background build. It then
 * either applies the filter type on the worker directly, or builds it on an AsyncTask and installs
 * it on the UI thread, telling an optional listener when the build starts, completes or is
 * cancelled. getCurrentVideoType, getCurrentVideo and applyVideo need setFrameWorker to have been
 * called first.
 */
package com.zalleria.alo.alortc;

import android.os.AsyncTask;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.knowlounge.firebase.analytics.LogEvent;
import com.zalleria.alo.rtc.RtcFrameWorker;
import com.zalleria.alo.vision.FaceTrackerWorker;

import org.webrtc.RtcVideoFormat;
import org.webrtc.RtcVideoFrame;

public class AloVideoManager {
    private static AloVideoManager sInstance;
    private FaceTrackerWorker mFrameWorker;
    private RtcFrameWorkerWrapper mFrameWorkerWrapper = new RtcFrameWorkerWrapper();
    private ApplyVideoAsyncTask mApplyVideoAsyncTask;
    private OnApplyVideoEventListener mOnApplyVideoEventListener;

    static {
        // Runs once when the class is first initialized, before any instance exists; if the
        // library cannot be loaded, class initialization fails.
        System.loadLibrary("alovideomgr");
    }

    private AloVideoManager() {
    }

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static AloVideoManager get() {
        if (sInstance == null) {
            sInstance = new AloVideoManager();
        }
        return sInstance;
    }

    public void setOnApplyVideoEventListener(OnApplyVideoEventListener onApplyVideoEventListener) {
        this.mOnApplyVideoEventListener = onApplyVideoEventListener;
    }

    public RtcFrameWorker getFrameSource() {
        return mFrameWorkerWrapper;
    }

    public FaceTrackerWorker getFrameWorker() {
        return mFrameWorker;
    }

    /**
     * A newly set worker is not sent onInit here; it only receives the frames the wrapper forwards
     * from now on.
     */
    public void setFrameWorker(FaceTrackerWorker faceTrackerWorker) {
        if (this.mFrameWorker == faceTrackerWorker) {
            return;
        }
        this.mFrameWorker = faceTrackerWorker;
    }

    public int getCurrentVideoType() {
        return mFrameWorker.getVideoFilterType();
    }

    public AloRtcVideoFilter getCurrentVideo() {
        return mFrameWorker.getVideoFilter();
    }

    public void applyVideo(int videoType, FirebaseAnalytics analytics) {
        // Accepts types 0 to 13 inclusive; a type such as 14 returns at once, without cancelling a
        // pending build or logging.
        if (videoType < 0 || videoType > 13) {
            return;
        }

        // Cancels first so that a slower, earlier background build cannot later install its filter
        // over this one.
        cancelVideo();
        // These filter types are created in the background
        if (videoType == 11 || videoType == 5 || videoType == 8) {
            // The task stores itself as pending in onPreExecute, which runs during execute on the
            // calling thread.
            new ApplyVideoAsyncTask().execute(videoType);
        } else {
            mFrameWorker.applyVideo(videoType);
        }
        if (analytics != null) {
            // Types 0 and 13 are never logged, and nothing is logged when analytics is null.
            if (videoType != 0 && videoType != 13)
                LogEvent.logVideoFilter(analytics, AloRtcVideoFilter.getVideoTypeString(videoType));
        }
    }

    public void cancelVideo() {
        if (mApplyVideoAsyncTask != null) {
            // cancel(false) lets a running doInBackground finish, and its result then goes to
            // onCancelled, which releases it. Clearing the field means a later call does not
            // cancel this task again.
            mApplyVideoAsyncTask.cancel(false);
            mApplyVideoAsyncTask = null;
        }
    }

    /**
     * Pairs the requested type with the filter built for it. validate accepts type 0 even with a
     * null filter, while any other type needs a non-null filter.
     */
    private static class ApplyVideoResult {
        public ApplyVideoResult(int videoType, AloRtcVideoFilter filter) {
            this.videoType = videoType;
            this.filter = filter;
        }

        public boolean validate() {
            return (videoType == 0) || (filter != null);
        }

        int videoType;
        AloRtcVideoFilter filter;
    }

    private class ApplyVideoAsyncTask extends AsyncTask<Integer, Void, ApplyVideoResult> {
        @Override
        protected ApplyVideoResult doInBackground(Integer... integers) {
            int videoType = integers[0];
            // Runs on the background thread, so the worker builds the filter off the UI thread.
            AloRtcVideoFilter filter = mFrameWorker.createVideo(videoType);
            // If the task was cancelled while building, the filter is released here and null is
            // returned, so no result carries it onward.
            if (isCancelled()) {
                if (filter != null) {
                    mFrameWorker.release(filter);
                    return null;
                }
            }
            return new ApplyVideoResult(videoType, filter);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and registers this task so cancelVideo
            // can reach it.
            mApplyVideoAsyncTask = this;
            if (mOnApplyVideoEventListener != null) {
                mOnApplyVideoEventListener.onApplyVideo();
            }
        }

        @Override
        protected void onPostExecute(ApplyVideoResult filter) {
            mApplyVideoAsyncTask = null;
            if (mOnApplyVideoEventListener != null) {
                mOnApplyVideoEventListener.onApplyVideoCompleted();
            }

            if (isCancelled()) {
                if (filter != null) {
                    mFrameWorker.release(filter.filter);
                    return;
                }
            }

            // Installs only results that pass validate; a null result is skipped.
            if (filter != null && filter.validate()) {
                mFrameWorker.setVideo(filter.filter);
            }
        }

        @Override
        protected void onCancelled(ApplyVideoResult filter) {
            super.onCancelled(filter);

            if (filter != null) {
                mFrameWorker.release(filter.filter);
            }

            if (mOnApplyVideoEventListener != null) {
                mOnApplyVideoEventListener.onApplyVideoCancel();
            }
        }
    }

    /**
     * Handed to the RTC layer once and stays the same object while workers are swapped behind it.
     */
    private class RtcFrameWorkerWrapper implements RtcFrameWorker {

        @Override
        public RtcVideoFormat getVideoFormat() {
            return format;
        }

        @Override
        public int getOrientation() {
            return orientation;
        }

        @Override
        public void onInit(RtcVideoFormat format, int orientation, boolean mirror) {
            // Format and orientation are cached here so the getters answer even while no worker is
            // set; mirror is not cached.
            this.format = format;
            this.orientation = orientation;
            if (mFrameWorker != null) {
                mFrameWorker.onInit(format, orientation, mirror);
            }
        }

        @Override
        public void onNextFrame(RtcVideoFrame rtcVideoFrame, long l) {
            if (mFrameWorker != null) {
                mFrameWorker.onNextFrame(rtcVideoFrame, l);
            }
        }

        @Override
        public boolean allowCopyFrame() {
            // With no worker set, it reports false.
            if (mFrameWorker != null) {
                return mFrameWorker.allowCopyFrame();
            }
            return false;
        }

        @Override
        public void onFrameSync(int i, RtcVideoFrame rtcVideoFrame, long l) {
            if (mFrameWorker != null) {
                mFrameWorker.onFrameSync(i, rtcVideoFrame, l);
            }
        }

        @Override
        public void onAfterFrameSync() {
            if (mFrameWorker != null) {
                mFrameWorker.onAfterFrameSync();
            }
        }

        @Override
        public void onRelease() {
            if (mFrameWorker != null) {
                mFrameWorker.onRelease();
            }
        }

        /**
         * These are null and 0 until onInit runs.
         */
        RtcVideoFormat format;
        int orientation;
    }

    /**
     * onApplyVideo, onApplyVideoCompleted and onApplyVideoCancel fire only for the types built in
     * the background.
     */
    interface OnApplyVideoEventListener {
        void onApplyVideo();

        void onApplyVideoCompleted();

        void onApplyVideoCancel();
    }
}
