/*
 * Loads the alovideomgr native library when the class is first used, then creates and destroys
 * native face trackers.
 */
package com.zalleria.alo.alortc;

public class FaceApi {
    static {
        System.loadLibrary("alovideomgr");
    }

    public static FaceTracker createTracker() {
        return nativeCreateTracker();
    }

    /**
     * Destroys by the pointer stored in the FaceTracker; the object's own field keeps its value.
     */
    public static void destroyTracker(FaceTracker faceTracker) {
        nativeDestoryTracker(faceTracker.getNativeTracker());
    }

    private static native FaceTracker nativeCreateTracker();
    private static native void nativeDestoryTracker(long ptrTracker);

}
