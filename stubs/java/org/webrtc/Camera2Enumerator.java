// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    /** The stand-in's cameras are the frame cameras of FrameCameraEnumerator, not Camera2 ones. */
    public static boolean isSupported(Context context) {
        return false;
    }
}
