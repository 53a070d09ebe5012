// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/** Passes the frames of a video track to a Callbacks. */
public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** A frame as renderers get it: size and rotation; the stand-in's frames are one plain colour. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;

        I420Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Hands a rendered frame back to the library; the stand-in's frames hold no buffers. */
    public static void renderFrameDone(I420Frame frame) {
    }
}
