// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

public class MediaStreamTrack {
    private final String mId;
    private final String mKind;
    private volatile boolean mEnabled = true;

    MediaStreamTrack(String id, String kind) {
        mId = id;
        mKind = kind;
    }

    public String kind() {
        return mKind;
    }

    public boolean enabled() {
        return mEnabled;
    }

    public boolean setEnabled(boolean enable) {
        mEnabled = enable;
        return true;
    }

    @Override
    public String toString() {
        return mKind + ":" + mId;
    }
}
