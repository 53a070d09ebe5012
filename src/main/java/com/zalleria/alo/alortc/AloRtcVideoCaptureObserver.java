/*
 * Receives camera capture callbacks, remembers the capture format, rotation and mirror flag, and
 * passes each non-null frame to the active video filter. Filters are chosen by integer type
 * through applyVideo, which builds one via AloRtcVideoFactory, configures it with the stored
 * format, rotation and per-type arguments, frees the old filter and notifies the registered
 * listener; setVideo installs a ready-made filter the same way. The active filter is shared
 * between the capture thread and callers, so each read or swap of it holds this object's monitor.
 * onVideoCaptureStarted must run before filters are created, since they copy the format known at
 * that moment, and stopping capture frees the active filter.
 */
package com.zalleria.alo.alortc;

import android.graphics.Rect;
import android.util.Log;

import com.zalleria.alo.util.AppLog;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.RtcVideoFormat;
import org.webrtc.RtcVideoFrame;

public class AloRtcVideoCaptureObserver implements CameraVideoCapturer.VideoCaptureObserver {

    /**
     * Notified after applyVideo or setVideo installs a non-null filter; while null, no one is
     * notified.
     */
    private AloRtcVideoFilterChangeListener mFilterChangeListener;

    /**
     * Filter run on each frame; null means frames are not processed. Guarded by this object's
     * monitor.
     */
    private AloRtcVideoFilter mVideoFilter;
    private int mRotation;
    private boolean mMirror;

    /**
     * Only set in onVideoCaptureStarted and null until then; getDisplayOrientedVideoSize reads its
     * width and height, so it needs capture to have started.
     */
    private RtcVideoFormat mVideoFormat;

    public AloRtcVideoCaptureObserver() {
    }

    @Override
    public void onVideoCaptureFrame(RtcVideoFrame frame) {
        if(frame == null) {
            Log.d("alortc_jni", "onVideoFrame: null");
        }
        else {
            onVideoFrame(frame);
        }
    }

    @Override
    public void onVideoCaptureStarted(RtcVideoFormat videoFormat, int rotation, int mirror) {
        mVideoFormat = videoFormat;
        mRotation = rotation;
        // mirror arrives as an int flag; only 1 counts as mirrored, so 0, 2 or -1 all give false.
        mMirror = (mirror == 1)?true:false;

        Log.d("alortc_jni", "AloRtc started with width: " + mVideoFormat.width
                + " height: " + mVideoFormat.height
                + " channels: " + mVideoFormat.channels
                + " : "  + (mVideoFormat.width * mVideoFormat.height * mVideoFormat.channels));
    }

    @Override
    public void onVideoCaptureStopped() {
        Log.d("alortc_jni", "AloRtc video stopped.");
        release();
    }

    /**
     * Takes the monitor so that applyVideo, setVideo or release cannot free or swap the filter
     * while it is processing a frame.
     */
    private void onVideoFrame(RtcVideoFrame frame) {
        synchronized(this) {
            if(mVideoFilter != null && frame != null) {
                mVideoFilter.onVideoFrame(frame);
            }
        }
    }

    public void setAloRtcVideoFilterChangeListener(AloRtcVideoFilterChangeListener listener) {
        mFilterChangeListener = listener;
    }

    private void notifyOnAloRtcVideoChanged(AloRtcVideoFilter newFilter) {
        if(mFilterChangeListener != null && newFilter != null) {
            mFilterChangeListener.onAloRtcVideoChanged(newFilter);
        }
    }

    public RtcVideoFormat getVideoFormat() {
        return mVideoFormat;
    }

    public int getRotation() { return mRotation; }

    public boolean isMirror() {
        return mMirror;
    }

    public Rect getDisplayOrientedVideoSize() {
        return AloRtcVideoFilter.getDisplayOrientedVideoSize(mRotation, mVideoFormat.width, mVideoFormat.height);
    }

    /**
     * Frees the active filter and clears the field; used before each swap and on capture stop, so
     * a freed filter is not left installed.
     */
    private void release() {
        synchronized (this) {
            if(mVideoFilter != null) {
                mVideoFilter.free();
                mVideoFilter = null;
            }
        }
    }

    /**
     * Frees a filter the caller holds without touching the active one, such as one built by
     * createVideo that will not be installed.
     */
    public void release(AloRtcVideoFilter filter) {
        if(filter != null) {
            filter.free();
        }
    }

    /**
     * Example: with type 3 active, createVideo(3) returns null and, since 3 is not 0, the method
     * returns with the current filter untouched. With no filter active, applyVideo(0) gets null
     * from createVideo, releases nothing and leaves the filter null.
     */
    public synchronized void applyVideo(int filterType) {
        AloRtcVideoFilter newFilter = createVideo(filterType);
        // type 0 clears the filter; any other type needs a created filter
        if(filterType != 0) {
            if(newFilter == null) return;
        }

        // The old filter is freed before the new one is stored; the listener hears only about a
        // non-null new filter.
        release();
        mVideoFilter = newFilter;

        AppLog.d("[ALO]", "video filter apply video to: " + filterType + " thread: " + Thread.currentThread().getName());
        notifyOnAloRtcVideoChanged(newFilter);
    }

    /**
     * Returns null when the requested type equals the active type (0 when none is active) or when
     * the factory cannot build it. A new filter gets the format and rotation known now, plus
     * arguments that createArgs picks from the filter's own reported type.
     */
    public AloRtcVideoFilter createVideo(int filterType) {
        AloRtcVideoFilter aloRtcVideoFilter =  null;
        if(getVideoFilteType() == filterType) {

        }
        else {
            aloRtcVideoFilter = AloRtcVideoFactory.instance().createAloRtcNativeVideo(filterType);
            if(aloRtcVideoFilter != null) {
                aloRtcVideoFilter.setAloRtcVideoFormat(mVideoFormat);
                aloRtcVideoFilter.setRotation(mRotation);
                aloRtcVideoFilter.setVideoArgs(createArgs(aloRtcVideoFilter));
            }
        }

        return aloRtcVideoFilter;
    }

    public synchronized void setVideo(AloRtcVideoFilter newFilter) {
        release();
        mVideoFilter = newFilter;

        notifyOnAloRtcVideoChanged(newFilter);
    }

    /**
     * Types 1, 10 and 13 get plain AloRtcVideoArgs carrying only the format; the other listed
     * types get basic, mosaic or layer arguments with fixed values; any unlisted type gets null.
     */
    private AloRtcVideoArgs createArgs(AloRtcVideoFilter aloRtcVideoFilter) {
        AloRtcVideoArgs aloRtcVideoArgs = null;

        switch (aloRtcVideoFilter.getVideoType()) {
            case 1:
            case 10:
            case 13:
                aloRtcVideoArgs = new AloRtcVideoArgs(mVideoFormat);
                break;
            case 2:
                aloRtcVideoArgs = new AloRtcBasicVideoArgs(mVideoFormat, 0.0f, 0.0f, 206, 146, 104, 2);
                break;
            case 3:
                aloRtcVideoArgs = new AloRtcMosaicArgs(mVideoFormat, 10);
                break;
            case 4:
                aloRtcVideoArgs = new AloRtcBasicVideoArgs(mVideoFormat, -0.1f, 0.4f, 152, 163, 136, 2);
                break;
            case 5:
                aloRtcVideoArgs = new AloRtcLayerVideoArgs(mVideoFormat, -0.2f, 0.2f);
                break;
            case 6:
                aloRtcVideoArgs = new AloRtcBasicVideoArgs(mVideoFormat, 0.3f, 0.2f, 250, 241, 228, 1);
                break;
            case 7:
                aloRtcVideoArgs = new AloRtcBasicVideoArgs(mVideoFormat, 0.2f, -0.05f, 203, 242, 255, 1);
                break;
            case 8:
                aloRtcVideoArgs = new AloRtcLayerVideoArgs(mVideoFormat, 0.1f, 0.2f);
                break;
            case 9:
                aloRtcVideoArgs = new AloRtcBasicVideoArgs(mVideoFormat, 0.05f, -0.1f, 164, 164, 164, 2);
                break;
            case 11:
                aloRtcVideoArgs = new AloRtcLayerVideoArgs(mVideoFormat, 0.0f, 0.0f);
                break;
            case 12:
                aloRtcVideoArgs = new  AloRtcBasicVideoArgs(mVideoFormat, 0.4724f, 0.3149f, 250, 220, 175, 1);
                break;
            default:
                aloRtcVideoArgs = null;
                break;
        }

        return aloRtcVideoArgs;
    }

    /**
     * 0 stands for no filter, the same value applyVideo treats as clearing.
     */
    public synchronized int getVideoFilteType() {
        return (mVideoFilter == null)?0:mVideoFilter.getVideoType();
    }

    public synchronized  AloRtcVideoFilter getVideoFilter() {
        return mVideoFilter;
    }
}
