// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

public class MediaSource {
    public enum State { LIVE, ENDED }

    private volatile State mState = State.LIVE;

    public State state() {
        return mState;
    }

    public void dispose() {
        mState = State.ENDED;
    }
}
