// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/**
 * Enumerator of the custom build whose capturers hand every frame to a FrameWorker. The stand-in
 * has a front camera (index 0) and a back camera (index 1).
 */
public class FrameCameraEnumerator implements CameraEnumerator {
    static final String[] DEVICE_NAMES = {
            "Camera 0, Facing front, Orientation 270",
            "Camera 1, Facing back, Orientation 90"};

    private final FrameWorker mFrameWorker;

    public FrameCameraEnumerator(FrameWorker frameWorker) {
        mFrameWorker = frameWorker;
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return DEVICE_NAMES[0].equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        for (int i = 0; i < DEVICE_NAMES.length; i++) {
            if (DEVICE_NAMES[i].equals(deviceName)) {
                return new FrameCameraCapturer(i, mFrameWorker);
            }
        }
        return null;
    }
}
