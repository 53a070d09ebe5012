// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the app passes none. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        // Invoked on success. |isFrontCamera| is true if the new camera is front facing.
        void onCameraSwitchDone(boolean isFrontCamera);

        // Invoked on failure.
        void onCameraSwitchError(String errorDescription);
    }

    /** Frame observer of the custom build; mirror is 1 for a mirrored (front) camera. */
    interface VideoCaptureObserver {
        void onVideoCaptureStarted(RtcVideoFormat format, int rotation, int mirror);

        void onVideoCaptureFrame(RtcVideoFrame frame);

        void onVideoCaptureStopped();
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
