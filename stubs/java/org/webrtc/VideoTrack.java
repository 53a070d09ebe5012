// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands every frame of its source to its renderers while it is enabled. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> mRenderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        source.addTrack(this);
    }

    public void addRenderer(VideoRenderer renderer) {
        mRenderers.add(renderer);
    }

    void deliverFrame(VideoRenderer.I420Frame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoRenderer renderer : mRenderers) {
            if (renderer.callbacks != null) {
                renderer.callbacks.renderFrame(frame);
            }
        }
    }
}
