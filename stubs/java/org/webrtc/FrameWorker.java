// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/**
 * Receives the camera frames of a FrameCameraEnumerator capturer on the capture thread: onInit when
 * capture starts (or the camera switches), onNextFrame for every frame, onFrameSync and
 * onAfterFrameSync when allowCopyFrame answers true, onRelease when capture stops.
 */
public interface FrameWorker {
    void onInit(RtcVideoFormat format, int orientation, boolean mirror);

    void onNextFrame(RtcVideoFrame frame, long timestampMs);

    boolean allowCopyFrame();

    void onFrameSync(int id, RtcVideoFrame frame, long timestampMs);

    void onAfterFrameSync();

    void onRelease();
}
