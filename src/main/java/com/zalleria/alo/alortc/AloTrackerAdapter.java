/*
 * Wraps a native object known by a long handle: the constructor creates it, initVideo gives it
 * frame size, display rotation and mirroring, alignVideo hands it a frame, and release destroys
 * it. Each call passes the stored handle, which release resets to 0.
 */
package com.zalleria.alo.alortc;

public class AloTrackerAdapter {

    /**
     * Handle from nativeCreateObject; getRefJni returns it for other native calls.
     */
    private long mObj = 0;

    public AloTrackerAdapter() {
        mObj = nativeCreateObject();
    }

    public long getRefJni() {
        return mObj;
    }

    public void release() {
        nativeDestroyObject(mObj);
        mObj = 0;
    }

    public void initVideo(int width, int height, int displayRotation, boolean mirror) {
        nativeInitVideo(mObj, width, height, displayRotation, mirror);
    }

    public void alignVideo(Object aloRtcVideoFrame) {
        nativeAlignVideo(mObj, aloRtcVideoFrame);
    }


    private static native long nativeCreateObject();
    private static native void nativeDestroyObject(long obj);
    private static native void nativeInitVideo(long obj, int width, int height, int displayRotation, boolean mirror);
    private static native void nativeAlignVideo(long obj, Object aloRtcVideoFrame);

};
