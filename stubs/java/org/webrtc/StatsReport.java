// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

/** One stats report; the stand-in answers getStats with none. */
public class StatsReport {
}
