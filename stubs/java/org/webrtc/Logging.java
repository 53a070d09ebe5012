// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import java.util.EnumSet;

/** Logging of the native library: no-ops. */
public class Logging {
    public enum TraceLevel { TRACE_DEFAULT }

    public enum Severity { LS_INFO }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
    }

    public static void enableLogToDebugOutput(Severity severity) {
    }

    public static void d(String tag, String message) {
    }
}
