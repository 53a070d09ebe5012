// Stand-in for the custom WebRTC build (about 2017) the app targets, a native media library no
// registry serves for the JVM. Holds only the members the app calls.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Does the signalling side for real, without media: offers and answers are small SDP texts with a
 * random ice-ufrag, ice-pwd and fingerprint; setting the local description gathers two host
 * candidates; ICE goes CHECKING then CONNECTED once both descriptions are set and a remote
 * candidate was added. The remote description brings a remote stream whose video track gets a
 * plain frame a few times a second. All work and every observer callback runs on the factory's
 * signalling thread, never on the caller's.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum KeyType { ECDSA }

    public static class IceServer {
        private final String uri;
        private final String username;
        private final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        private final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int REMOTE_FRAME_INTERVAL_MS = 200;
    private static final int CONNECT_DELAY_MS = 50;

    private final ScheduledExecutorService mThread;
    private final Observer mObserver;
    private final String mIceUfrag = randomString(4);
    private final String mIcePwd = randomString(24);
    private final String mFingerprint = randomFingerprint();
    private final List<RtpSender> mSenders = new ArrayList<>();
    private final List<IceCandidate> mRemoteCandidates = new LinkedList<>();
    private volatile SessionDescription mLocalDescription;
    private volatile SessionDescription mRemoteDescription;
    private SignalingState mSignalingState = SignalingState.STABLE;
    private IceGatheringState mGatheringState = IceGatheringState.NEW;
    private IceConnectionState mIceState = IceConnectionState.NEW;
    private MediaStream mRemoteStream;
    private VideoSource mRemoteVideoSource;
    private ScheduledFuture<?> mRemoteFrames;
    private int mSessionVersion = 1;
    private volatile boolean mClosed;

    PeerConnection(ScheduledExecutorService signalingThread, Observer observer) {
        mThread = signalingThread;
        mObserver = observer;
    }

    public SessionDescription getLocalDescription() {
        return mLocalDescription;
    }

    public SessionDescription getRemoteDescription() {
        return mRemoteDescription;
    }

    /**
     * The constraints are ignored and the offer is the same fixed audio and video SDP whatever
     * streams were added, whereas the library builds the offer from the added tracks and the
     * constraints.
     */
    public void createOffer(final SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            if (mClosed) {
                observer.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp("actpass")));
        });
    }

    public void createAnswer(final SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            if (mClosed) {
                observer.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
                return;
            }
            if (mRemoteDescription == null || mRemoteDescription.type != SessionDescription.Type.OFFER) {
                observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, makeSdp("active")));
        });
    }

    public void setLocalDescription(final SdpObserver observer, final SessionDescription sdp) {
        post(() -> {
            String error = check(sdp, SignalingState.HAVE_REMOTE_OFFER);
            if (error != null) {
                observer.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: " + error);
                return;
            }
            mLocalDescription = sdp;
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onSetSuccess();
            gatherCandidates();
            checkConnection();
        });
    }

    public void setRemoteDescription(final SdpObserver observer, final SessionDescription sdp) {
        post(() -> {
            String error = check(sdp, SignalingState.HAVE_LOCAL_OFFER);
            if (error != null) {
                observer.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: " + error);
                return;
            }
            mRemoteDescription = sdp;
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            if (mRemoteStream == null) {
                // Always one remote stream with one audio and one video track, whatever the remote
                // SDP lists, whereas the library derives remote streams from the media sections of
                // that SDP.
                addRemoteStream();
            }
            observer.onSetSuccess();
            checkConnection();
        });
    }

    /**
     * Applied on the signalling thread; answers false when the connection is closed or has no remote
     * description yet.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        // Candidate text is accepted without parsing, whereas the library rejects a candidate it
        // cannot parse.
        if (mClosed || mRemoteDescription == null) {
            return false;
        }
        post(() -> {
            mRemoteCandidates.add(candidate);
            checkConnection();
        });
        return true;
    }

    /**
     * Only records an RtpSender per track; unlike the library, nothing here encodes or sends
     * media.
     */
    public boolean addStream(MediaStream stream) {
        if (mClosed) {
            return false;
        }
        synchronized (mSenders) {
            for (AudioTrack track : stream.audioTracks) {
                mSenders.add(new RtpSender(track));
            }
            for (VideoTrack track : stream.videoTracks) {
                mSenders.add(new RtpSender(track));
            }
        }
        return true;
    }

    public List<RtpSender> getSenders() {
        synchronized (mSenders) {
            return new ArrayList<>(mSenders);
        }
    }

    /** Answers with an empty report array. */
    public boolean getStats(final StatsObserver observer, MediaStreamTrack track) {
        if (mClosed) {
            return false;
        }
        post(() -> observer.onComplete(new StatsReport[0]));
        return true;
    }

    public void dispose() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        post(() -> {
            if (mRemoteFrames != null) {
                mRemoteFrames.cancel(false);
            }
            if (mRemoteVideoSource != null) {
                mRemoteVideoSource.dispose();
            }
            changeIceState(IceConnectionState.CLOSED);
            changeSignalingState(SignalingState.CLOSED);
        });
    }

    private void post(Runnable task) {
        try {
            mThread.execute(task);
        } catch (RejectedExecutionException e) {
            // the factory is disposed
        }
    }

    /** Null when sdp may be applied now; the pending offer state is the one an answer needs. */
    private String check(SessionDescription sdp, SignalingState answerNeeds) {
        if (mClosed) {
            return "Called in wrong state: CLOSED";
        }
        // Only a v=0 start and an ice-ufrag line are checked, whereas the library parses the whole
        // SDP and rejects malformed media sections.
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")
                || !sdp.description.contains("a=ice-ufrag:")) {
            return "SessionDescription is NULL or cannot be parsed.";
        }
        if (sdp.type == SessionDescription.Type.ANSWER && mSignalingState != answerNeeds) {
            return "Called in wrong state: " + mSignalingState;
        }
        return null;
    }

    private String makeSdp(String setup) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + Math.abs(mFingerprint.hashCode()) + " " + (mSessionVersion++) + " IN IP4 localhost");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, "a=group:BUNDLE audio video");
        line(sdp, "a=msid-semantic: WMS ARDAMS");
        line(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111 103");
        media(sdp, setup, "audio");
        line(sdp, "a=rtpmap:111 opus/48000/2");
        line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
        line(sdp, "a=rtpmap:103 ISAC/16000");
        line(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100");
        media(sdp, setup, "video");
        line(sdp, "a=rtpmap:96 VP8/90000");
        line(sdp, "a=rtpmap:98 VP9/90000");
        line(sdp, "a=rtpmap:100 H264/90000");
        return sdp.toString();
    }

    private void media(StringBuilder sdp, String setup, String mid) {
        line(sdp, "a=ice-ufrag:" + mIceUfrag);
        line(sdp, "a=ice-pwd:" + mIcePwd);
        line(sdp, "a=fingerprint:sha-256 " + mFingerprint);
        line(sdp, "a=setup:" + setup);
        line(sdp, "a=mid:" + mid);
        line(sdp, "a=sendrecv");
        line(sdp, "a=rtcp-mux");
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /** Two host candidates on the bundled first m-line, with mDNS names instead of addresses. */
    private void gatherCandidates() {
        if (mGatheringState != IceGatheringState.NEW) {
            return;
        }
        changeGatheringState(IceGatheringState.GATHERING);
        // No network interface or ICE server is consulted, since the RTCConfiguration never
        // reaches this class, unlike the library, which gathers from the device's interfaces and
        // the configured STUN or TURN servers.
        for (int i = 0; i < 2; i++) {
            String host = randomHex(8) + "-" + randomHex(4) + "-" + randomHex(4) + "-" + randomHex(4)
                    + "-" + randomHex(12) + ".local";
            int port = 49152 + RANDOM.nextInt(16383);
            String sdp = "candidate:" + (1000000000L + RANDOM.nextInt(1000000000)) + " 1 udp "
                    + (2122260223 - i * 256) + " " + host + " " + port
                    + " typ host generation 0 ufrag " + mIceUfrag + " network-id " + (i + 1);
            mObserver.onIceCandidate(new IceCandidate("audio", 0, sdp));
        }
        changeGatheringState(IceGatheringState.COMPLETE);
    }

    private void addRemoteStream() {
        mRemoteVideoSource = new VideoSource();
        mRemoteStream = new MediaStream("ARDAMS");
        mRemoteStream.addTrack(new AudioTrack("ARDAMSa0"));
        mRemoteStream.addTrack(new VideoTrack("ARDAMSv0", mRemoteVideoSource));
        mObserver.onAddStream(mRemoteStream);
    }

    private void checkConnection() {
        if (mClosed || mIceState != IceConnectionState.NEW || mLocalDescription == null
                || mRemoteDescription == null || mRemoteCandidates.isEmpty()) {
            return;
        }
        // CONNECTED follows after a fixed 50 ms without any connectivity checks, so FAILED and
        // DISCONNECTED are never reached here, unlike the library, which checks candidate pairs
        // and can fail.
        changeIceState(IceConnectionState.CHECKING);
        mThread.schedule(() -> {
            if (mClosed || mIceState != IceConnectionState.CHECKING) {
                return;
            }
            changeIceState(IceConnectionState.CONNECTED);
            mObserver.onIceConnectionReceivingChange(true);
            final VideoSource source = mRemoteVideoSource;
            mRemoteFrames = mThread.scheduleAtFixedRate(() -> source.deliverFrame(640, 480, 0),
                    0, REMOTE_FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }, CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void changeSignalingState(SignalingState state) {
        if (mSignalingState != state) {
            mSignalingState = state;
            mObserver.onSignalingChange(state);
        }
    }

    private void changeGatheringState(IceGatheringState state) {
        mGatheringState = state;
        mObserver.onIceGatheringChange(state);
    }

    private void changeIceState(IceConnectionState state) {
        if (mIceState != state) {
            mIceState = state;
            mObserver.onIceConnectionChange(state);
        }
    }

    private static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }

    private static String randomHex(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return builder.toString();
    }

    private static String randomFingerprint() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.US, "%02X", RANDOM.nextInt(256)));
        }
        return builder.toString();
    }
}
