/*
 * Holds a pointer to a native tracker and forwards each call to native code with it: trackers are
 * added by name and model file path, face size limits are set, and detect passes a frame's Y and
 * UV planes with display and bound dimensions.
 */
package com.zalleria.alo.alortc;

public class FaceTracker {
    /**
     * Stays 0 until setNativeTracker stores a pointer; each native call passes whatever value is
     * held.
     */
    private long ptrTracker = 0;

    public void setNativeTracker(long ptrTracker) {
        this.ptrTracker = ptrTracker;
    }

    public long getNativeTracker() {
        return this.ptrTracker;
    }

    public void addNativeTracker(final String trackerName, final String filePath) {
        nativeAddNativeTracker(ptrTracker, trackerName, filePath);
    }

    /**
     * The objects array goes to the native call as given, together with a tracker name and
     * sub-name and the frame's display width and bound size.
     */
    public void detect(byte[] ydata, byte[] uvdata, final int displayWidth, final int boundWidth, final int boundHeight,
                       final String trackerName, final String trackerSubName, AloRtcFace[] objects) {
        nativeDetect(ptrTracker, ydata, uvdata, displayWidth, boundWidth, boundHeight, trackerName, trackerSubName, objects);
    }

    public static final String FACE_TRACKER_NAME = "face";
    public static final String EYE_TRACKER_NAME= "eye";
    public void setFaceSize(int min, int max) {
        nativeSetFaceSize(ptrTracker, min, max);
    }

    private static native void nativeAddNativeTracker(final long ptrTracker, final String trackerName, final String filePath);
    private static native void nativeDetect(final long ptrTracker, byte[] ydata, byte[] uvdata, final int displayWidth, final int boundWidth,
                                            final int boundHeight, final String trackerName, final String trackerSubName, AloRtcFace[] objects);
    private static native void nativeSetFaceSize(final long ptrTracker, int min, int max);
}
