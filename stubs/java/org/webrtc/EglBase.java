// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/** EGL holder of the renderers; the stand-in renders without EGL, so it holds nothing. */
public class EglBase {
    public interface Context {
    }

    private final Context mContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    public void release() {
    }
}
