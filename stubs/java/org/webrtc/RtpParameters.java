// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new LinkedList<>();
}
