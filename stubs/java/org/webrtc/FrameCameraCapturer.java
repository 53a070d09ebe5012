// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import java.util.Arrays;

/**
 * Capturer made by FrameCameraEnumerator. On its own thread it delivers a solid 640x480 frame
 * (RGBA, NV21 copy) a few times a second to the FrameWorker and to the video source it feeds.
 */
class FrameCameraCapturer implements CameraVideoCapturer {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int CHANNELS = 4;
    private static final int FRAME_INTERVAL_MS = 200;

    private final FrameWorker mFrameWorker;
    private final Object mLock = new Object();
    private int mCameraIndex;
    private VideoSource mSource;
    private Thread mThread;
    private boolean mInitPending;
    private RtcVideoFrame mFrame;

    FrameCameraCapturer(int cameraIndex, FrameWorker frameWorker) {
        mCameraIndex = cameraIndex;
        mFrameWorker = frameWorker;
    }

    void setSource(VideoSource source) {
        synchronized (mLock) {
            mSource = source;
        }
    }

    private boolean isFront() {
        return mCameraIndex == 0;
    }

    private int orientation() {
        return isFront() ? 270 : 90;
    }

    /**
     * The requested width, height and framerate are ignored, so frames are always 640x480 every
     * 200 ms in this stub, whereas WebRTC's camera capturers choose the supported capture format
     * closest to the request.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        synchronized (mLock) {
            if (mThread != null) {
                return;
            }
            mInitPending = true;
            mThread = new Thread(this::captureLoop, "FrameCameraCapturer");
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Thread thread;
        synchronized (mLock) {
            thread = mThread;
            mThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread.join();
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This stub switches at once, even while capture is stopped, and calls onCameraSwitchDone on
     * the caller's thread. WebRTC's CameraCapturer reports the switch later on its camera thread,
     * and calls onCameraSwitchError when the camera is not running.
     */
    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
        boolean front;
        synchronized (mLock) {
            mCameraIndex = (mCameraIndex + 1) % FrameCameraEnumerator.DEVICE_NAMES.length;
            mInitPending = mThread != null;
            front = isFront();
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(front);
        }
    }

    private void captureLoop() {
        int frameId = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                boolean init;
                int orientation;
                boolean front;
                VideoSource source;
                synchronized (mLock) {
                    init = mInitPending;
                    mInitPending = false;
                    orientation = orientation();
                    front = isFront();
                    source = mSource;
                }
                if (mFrameWorker != null) {
                    if (init) {
                        mFrameWorker.onInit(new RtcVideoFormat(WIDTH, HEIGHT, CHANNELS), orientation, front);
                    }
                    RtcVideoFrame frame = frame();
                    long timestampMs = System.currentTimeMillis();
                    frame.timeStamp = timestampMs;
                    mFrameWorker.onNextFrame(frame, timestampMs);
                    if (mFrameWorker.allowCopyFrame()) {
                        mFrameWorker.onFrameSync(frameId, frame.clone(), timestampMs);
                        mFrameWorker.onAfterFrameSync();
                    }
                }
                if (source != null) {
                    source.deliverFrame(WIDTH, HEIGHT, orientation);
                }
                frameId++;
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // stopCapture
        } finally {
            if (mFrameWorker != null) {
                mFrameWorker.onRelease();
            }
        }
    }

    /** The solid grey frame, made once. */
    private RtcVideoFrame frame() {
        if (mFrame == null) {
            RtcVideoFrame frame = new RtcVideoFrame(WIDTH, HEIGHT, WIDTH * HEIGHT * 3 / 2, CHANNELS);
            byte[] nv21 = frame.data();
            Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 128);
            Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
            byte[] rgba = frame.rgba();
            for (int i = 0; i < rgba.length; i += CHANNELS) {
                rgba[i] = (byte) 128;
                rgba[i + 1] = (byte) 128;
                rgba[i + 2] = (byte) 128;
                rgba[i + 3] = (byte) 255;
            }
            mFrame = frame;
        }
        return mFrame;
    }
}
