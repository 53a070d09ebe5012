// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes the frames of its capturer (or, for a remote stream, of the peer) to its tracks. */
public class VideoSource extends MediaSource {
    private final List<VideoTrack> mTracks = new CopyOnWriteArrayList<>();
    private volatile int mOutputWidth;
    private volatile int mOutputHeight;

    VideoSource() {
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    void addTrack(VideoTrack track) {
        mTracks.add(track);
    }

    void deliverFrame(int width, int height, int rotation) {
        if (state() != State.LIVE) {
            return;
        }
        if (mOutputWidth > 0 && mOutputHeight > 0) {
            width = mOutputWidth;
            height = mOutputHeight;
        }
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(width, height, rotation);
        for (VideoTrack track : mTracks) {
            track.deliverFrame(frame);
        }
    }
}
