// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/** Sends one local track; its parameters carry one encoding. */
public class RtpSender {
    private final MediaStreamTrack mTrack;
    private Integer mMaxBitrateBps;

    RtpSender(MediaStreamTrack track) {
        mTrack = track;
    }

    public MediaStreamTrack track() {
        return mTrack;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        RtpParameters.Encoding encoding = new RtpParameters.Encoding();
        encoding.maxBitrateBps = mMaxBitrateBps;
        parameters.encodings.add(encoding);
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.isEmpty()) {
            return false;
        }
        mMaxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return true;
    }
}
