// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/** Size and channel count of the frames a capturer delivers. */
public class RtcVideoFormat {
    public int width;
    public int height;
    public int channels;

    public RtcVideoFormat(int width, int height, int channels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
    }
}
