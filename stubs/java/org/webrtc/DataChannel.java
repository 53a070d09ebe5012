// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/** The app opens no data channels; the stand-in never reports one. */
public class DataChannel {
    private final String mLabel;

    DataChannel(String label) {
        mLabel = label;
    }

    public String label() {
        return mLabel;
    }
}
