// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes peer connections, streams, sources and tracks. Like the native library's signalling
 * thread, one thread of the factory runs every peer connection's work and observer callbacks.
 */
public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
    }

    private final ScheduledExecutorService mSignalingThread;

    public PeerConnectionFactory(Options options) {
        mSignalingThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PeerConnectionFactory-signaling");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public static void initializeInternalTracer() {
    }

    public static void shutdownInternalTracer() {
    }

    public static boolean startInternalTracingCapture(String tracingFilename) {
        return false;
    }

    public static void stopInternalTracingCapture() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(mSignalingThread, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        if (capturer instanceof FrameCameraCapturer) {
            ((FrameCameraCapturer) capturer).setSource(source);
        }
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        return false;
    }

    public void stopAecDump() {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext,
            EglBase.Context remoteEglContext) {
    }

    public void dispose() {
        mSignalingThread.shutdown();
    }
}
