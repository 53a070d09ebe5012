/*
 * Runs face detection on incoming video frames and routes the results into a swappable native
 * video filter. onInit rebuilds the face detector, and the callback supplies the factory that
 * makes one tracker per face. Each frame goes to the current filter through onNextFrame. Only
 * while an overlay filter is active, onFrameSync wraps the frame bytes as an NV21 Frame and
 * onAfterFrameSync feeds it to the detector, whose trackers report back through onNewObject,
 * onUpdateObject and onReleaseObject to the overlay filter. applyVideo picks a filter by integer
 * type, configures it, swaps it in and notifies the listener, with the filter fields guarded by
 * this object's lock.
 */
package com.zalleria.alo.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.zalleria.alo.alortc.AloRtcBasicVideoArgs;
import com.zalleria.alo.alortc.AloRtcLayerVideoArgs;
import com.zalleria.alo.alortc.AloRtcMosaicArgs;
import com.zalleria.alo.alortc.AloRtcOverlayVideoFilter;
import com.zalleria.alo.alortc.AloRtcVideoArgs;
import com.zalleria.alo.alortc.AloRtcVideoFactory;
import com.zalleria.alo.alortc.AloRtcVideoFilter;
import com.zalleria.alo.alortc.AloRtcVideoFilterChangeListener;

import java.nio.ByteBuffer;

import org.webrtc.RtcVideoFormat;
import org.webrtc.RtcVideoFrame;

public class FaceTrackerWorker implements TrackerWorker<Face>{

    /**
     * onInit receives the frame size, orientation and NV21 format before the detector is built,
     * and createTrackerFactory supplies the factory the MultiProcessor uses to make a tracker for
     * each face id.
     */
    public interface TrackerCreateCallback{
        void onInit(int width, int height, int orientation, int format);
        MultiProcessor.Factory<Face> createTrackerFactory();
    }

    private TrackerCreateCallback mTrackerCreateCallback;
    private FaceDetector mDetector;
    /**
     * Built in onFrameSync and consumed and cleared in onAfterFrameSync, so each frame needs those
     * two calls in that order; null means no frame is pending.
     */
    private Frame mFrame;

    private Context mContext;
    private RtcVideoFormat mVideoFormat;
    private int mOrientation;
    private int mRotation;

    /**
     * Set together with mOverlayFilter in setVideo and cleared in both release methods; it gates
     * frame copying, detection and face events.
     */
    private boolean isOverlay;
    private AloRtcOverlayVideoFilter mOverlayFilter;
    private AloRtcVideoFilter mVideoFilter;

    private AloRtcVideoFilterChangeListener mFilterChangeListener;

    public FaceTrackerWorker(Context context, TrackerCreateCallback trackerCreateCallback){
        mContext = context;
        mTrackerCreateCallback = trackerCreateCallback;
    }

    @Override
    public void onInit(RtcVideoFormat videoFormat, int orientation, boolean isPortraitResolution){
        // Frees any earlier detector and the current filter first, so re-initialising drops an
        // applied filter without notifying the listener.
        onRelease();
        Log.d("RtcFrameWorker", "onInit() width: " + videoFormat.width +
                " height: " + videoFormat.height + " orientation: " + orientation);
        mOrientation = orientation;
        // Converts degrees to quarter turns for the detector Frame, e.g. 270 / 90 = 3.
        mRotation = orientation / 90;
        mVideoFormat = videoFormat;
        mTrackerCreateCallback.onInit(videoFormat.width, videoFormat.height,
                orientation, ImageFormat.NV21);
        // Only the most prominent face is tracked, and faces narrower than 0.2 of the image width
        // are ignored.
        FaceDetector detector = new FaceDetector.Builder(mContext)
                .setProminentFaceOnly(true)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setMinFaceSize(0.2f)
                .build();
        detector.setProcessor(
                new MultiProcessor.Builder<>(
                        mTrackerCreateCallback.createTrackerFactory())
                        .build());

        if (!detector.isOperational()) {
            // The detector cannot detect faces until its native library is available.
            Log.w("RtcFrameWorker", "Face detector dependencies are not yet available.");
        }

        mDetector = detector;
    }

    @Override
    public void onNextFrame(RtcVideoFrame frame, long timestampMs) {
        onVideoFrame(frame);

    }

    @Override
    public boolean allowCopyFrame() {
        // Copying is requested only while an overlay filter is active, the only case in which
        // onFrameSync uses the frame.
        return isOverlay;
    }

    @Override
    public void onFrameSync(int id, RtcVideoFrame frame, long timestampMs) {
        if(isOverlay){
            Frame.Builder builder = new Frame.Builder();
            ByteBuffer buffer = frame.getByteData();
            // The buffer is read with the width and height stored by onInit, so frame data must
            // match that format; the id and timestamp pass through unchanged.
            mFrame = builder.setImageData(buffer,
                    mVideoFormat.width, mVideoFormat.height,
                    ImageFormat.NV21)
                    .setId(id)
                    .setTimestampMillis(timestampMs)
                    .setRotation(mRotation).build();
        }
    }

    @Override
    public void onAfterFrameSync() {
        if(isOverlay) {
            if (mFrame != null) {
                // Catching Throwable keeps a detector failure out of the frame pipeline, and
                // mFrame is cleared either way so a frame is fed at most once.
                try {
                    mDetector.receiveFrame(mFrame);
                } catch (Throwable t) {
                    Log.e("RtcFrameWorker", "Exception thrown from receiver.", t);
                }
                mFrame = null;
            }
        }
    }

    @Override
    public void onRelease() {
        if (mDetector != null) {
            mDetector.release();
            mDetector = null;
        }

        release();
    }

    @Override
    public synchronized void onNewObject(TrackerObject<Face> object){
        if(isOverlay){
            mOverlayFilter.onNewFace(object);
        }
    }

    @Override
    public synchronized void onUpdateObject(TrackerObject<Face> object){
        if(isOverlay){
            mOverlayFilter.onFaceUpdate(object);
        }
    }

    @Override
    public synchronized void onReleaseObject(TrackerObject<Face> object){
        if(isOverlay){
            mOverlayFilter.onFaceRelease(object);
        }
    }

    private void onVideoFrame(RtcVideoFrame frame){
        // Shares the lock with setVideo and release, so a filter is never freed while it handles a
        // frame; a null frame or no filter does nothing.
        synchronized (this){
            if(mVideoFilter != null){
                if(frame != null)
                    mVideoFilter.onVideoFrame(frame);
            }
        }
    }

    public void setAloRtcVideoFilterChangeListener(AloRtcVideoFilterChangeListener listener){
        mFilterChangeListener = listener;
    }

    /**
     * A change to no filter is not reported, because a null filter returns early.
     */
    private void notifyOnAloRtcVideoChanged(AloRtcVideoFilter filter){
        if(mFilterChangeListener == null || filter == null)
            return;
        mFilterChangeListener.onAloRtcVideoChanged(filter);
    }

    private void release(){
        synchronized (this) {
            // Clears the overlay state before freeing, so later face events stop reaching the
            // freed filter.
            if (mVideoFilter != null) {
                if (mVideoFilter instanceof AloRtcOverlayVideoFilter) {
                    isOverlay = false;
                    mOverlayFilter = null;
                }
                mVideoFilter.free();
                mVideoFilter = null;
            }
        }
    }


    /**
     * Frees a filter that need not be the current one, such as an unapplied result of createVideo;
     * the overlay flags are reset whenever the instance is an overlay filter.
     */
    public synchronized void release(AloRtcVideoFilter instance){
        if(instance != null){
            if (instance instanceof AloRtcOverlayVideoFilter) {
                isOverlay = false;
                mOverlayFilter = null;
            }
            instance.free();
        }
    }

    /**
     * If type 3 is already current, createVideo returns null and nothing changes; for type 0, the
     * null result reaches setVideo and clears the filter.
     */
    public synchronized void applyVideo(int type){
        AloRtcVideoFilter instance = createVideo(type);
        // Type 0 means no filter; any other type needs a created filter
        if(type != 0 && instance == null)
            return;
        setVideo(instance);
    }

    public AloRtcVideoFilter createVideo(int type){
        // Null means the type is already applied or the factory made nothing; format and
        // orientation come from onInit, so call it first.
        if(getVideoFilterType() == type)
            return null;
        AloRtcVideoFilter instance =
                AloRtcVideoFactory.instance().createAloRtcNativeVideo(type);
        if(instance != null) {
            instance.setAloRtcVideoFormat(mVideoFormat);
            // The filter gets the orientation in degrees, unlike the quarter turns given to the
            // detector Frame.
            instance.setRotation(mOrientation);
            instance.setVideoArgs(createArgs(instance));
        }
        return instance;
    }

    public synchronized void setVideo(AloRtcVideoFilter instance){
        Log.d("RtcFrameWorker", "applyVideo() thread: " + Thread.currentThread().getName());
        // The old filter is freed before the new one is stored and the overlay flags are
        // recomputed.
        release();
        mVideoFilter = instance;

        if (mVideoFilter instanceof AloRtcOverlayVideoFilter) {
            mOverlayFilter = (AloRtcOverlayVideoFilter) mVideoFilter;
            isOverlay = true;
        } else {
            isOverlay = false;
        }
        notifyOnAloRtcVideoChanged(mVideoFilter);
    }

    public synchronized int getVideoFilterType(){
        // Zero stands for no filter, the same value applyVideo treats as clearing.
        if(mVideoFilter == null)
            return 0;
        return mVideoFilter.getVideoType();
    }

    public synchronized AloRtcVideoFilter getVideoFilter(){
        return mVideoFilter;
    }

    /**
     * Maps a filter type to its argument object. Type 0 and any unlisted type, e.g. 14, yield
     * null, types 10 and 13 share plain arguments, and type 3 gets mosaic arguments with the value
     * 10.
     */
    private AloRtcVideoArgs createArgs(AloRtcVideoFilter filter){
        AloRtcVideoArgs args = null;
        switch (filter.getVideoType()){
            case 0:
                return null;
            case 1:
                args = new AloRtcVideoArgs(mVideoFormat);
                break;
            case 3:
                args = new AloRtcMosaicArgs(mVideoFormat, 10);
                break;
            case 11:
                args = new AloRtcLayerVideoArgs(mVideoFormat, 0, 0);
                break;
            case 5:
                args = new AloRtcLayerVideoArgs(mVideoFormat, -0.2f, 0.2f);
                break;
            case 8:
                args = new AloRtcLayerVideoArgs(mVideoFormat, 0.1f, 0.2f);
                break;
            case 2:
                args = new AloRtcBasicVideoArgs(mVideoFormat, 0, 0, 206, 146, 104, 2);
                break;
            case 6:
                args = new AloRtcBasicVideoArgs(mVideoFormat, 0.3f, 0.2f, 250, 241, 228, 1);
                break;
            case 7:
                args = new AloRtcBasicVideoArgs(mVideoFormat, 0.2f, -0.05f, 203, 242, 255, 1);
                break;
            case 4:
                args = new AloRtcBasicVideoArgs(mVideoFormat, -0.1f, 0.4f, 152, 163, 136, 2);
                break;
            case 9:
                args = new AloRtcBasicVideoArgs(mVideoFormat, 0.05f, -0.1f, 164, 164, 164, 2);
                break;
            case 10:
            case 13:
                args = new AloRtcVideoArgs(mVideoFormat);
                break;
            case 12:
                args = new AloRtcBasicVideoArgs(mVideoFormat, 0.4724f, 0.3149f, 250, 220, 175, 1);
                break;

        }
        return args;
    }
}
