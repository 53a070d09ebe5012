/*
 * Runs one process-wide WebRTC host that owns the peer connection factory, the local audio and
 * video sources shared by all peers, and a registry of chat sessions grouped by chat context. Most
 * public calls post work to one single-thread scheduled executor, so factory creation, peer
 * connection setup, SDP rewriting, capture changes and teardown run on that thread in the order
 * they were queued. initialize must come first: it queues factory and constraint creation and
 * registers the context. bindChat then builds each peer connection, and destroy unregisters a
 * context and, once no context remains, queues disposal of every shared resource. Two inner
 * adapters move peer connection and SDP callbacks onto the executor, and a third passes
 * camera-switch results to listeners on the main looper.
 */
package com.zalleria.alo.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Peer connection factory.
 */
@SuppressWarnings("deprecation")
public class RtcChatClient implements PeerChatCreator, ChatSession.StatsEvent {
    /**
     * Shared by the instance logger and the static SDP helpers, so all output goes to one
     * java.util.logging logger whose level initialize sets from the debug setting.
     */
    public static final String LOGGER_NAME = "RtcChatClient";
    /**
     * Every local track uses these fixed ids; each peer connection gets a new track with the same
     * id over the one shared audio or video source.
     */
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * fmtp parameter that setStartBitrate writes for video codecs; the value goes in unchanged, in
     * kbps.
     */
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    /**
     * fmtp parameter that setStartBitrate writes for audio codecs; the value is bitrateKbps times
     * 1000, so 32 becomes 32000.
     */
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    /**
     * This key and the three below are added as mandatory "false" pairs to mAudioConstraints when
     * audio processing is turned off in settings.
     */
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    /**
     * Added as a mandatory "true" audio constraint only when level control is enabled in settings.
     */
    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    /**
     * Added as an optional peer connection constraint: "false" in loopback mode, "true" otherwise.
     */
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    /**
     * Default capture size when settings give 0 for width or height; isHDVideo also compares the
     * pixel area against 1280 times 720.
     */
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    /**
     * Upper bounds applied after defaults: a 1920x1080 at 60 fps request is clamped to 1280x1080
     * at 30 fps.
     */
    private static final int MAX_VIDEO_WIDTH = 1280;
    private static final int MAX_VIDEO_HEIGHT = 1280;
    private static final int MAX_VIDEO_FPS = 30;

    /**
     * Created eagerly when the class loads; instance() returns this one object, so every context
     * shares the same factory, sources and executor.
     */
    private static final RtcChatClient sInstance = new RtcChatClient();
    /**
     * Returned by getPcRouteAdapter and getSdpRouteAdapter; both adapters post their callbacks
     * onto mExecutor.
     */
    private final HostPcRouterAdapter mHostPcAdapter = new HostPcRouterAdapter();
    private final HostSdpRouteAdapter mHostSdpAdapter = new HostSdpRouteAdapter();
    /**
     * A single worker thread, so tasks run one at a time in submission order; the factory, the
     * sources and the capturer are touched almost only from it.
     */
    private final ScheduledExecutorService mExecutor;
    private Logger mLogger;

    /**
     * Null until the queued runCreatePeerConnectionFactory runs, and null again after runDestroy;
     * runCreatePeerConnection does nothing while it is null.
     */
    private PeerConnectionFactory mFactory;
    /**
     * Read when the factory is built on the executor, so it must be set before initialize;
     * runDestroy resets it to null.
     */
    private PeerConnectionFactory.Options mOptions = null;
    /**
     * These three are rebuilt on every host start by runCreateMediaConstraints and reused for
     * every peer connection, audio source and offer or answer.
     */
    private MediaConstraints mPcConstraints;
    private MediaConstraints mAudioConstraints;
    private MediaConstraints mSdpMediaConstraints;
    /**
     * Current capturer, replaced only on the executor by setVideoCapturer; if it is null when
     * constraints are built, video calls are turned off.
     */
    private VideoCapturer mVideoCapturer;
    /**
     * Sources are shared by every peer's tracks: the first track creates them lazily and only
     * runDestroy disposes them.
     */
    private VideoSource mVideoSource;
    private AudioSource mAudioSource;
    /**
     * Records whether stopVideo stopped capture, so stopVideo and startVideo each act only once
     * per toggle.
     */
    private boolean mVideoCapturerStopped;
    /**
     * Enabled state given to new tracks, and the last value passed to enableAudio or enableVideo.
     */
    private boolean mAudioEnabled;
    private boolean mVideoEnabled;
    /**
     * Codec name that preferCodec moves to the front of the m=video line in both local and remote
     * SDP.
     */
    private String mPreferredVideoCodec;
    /**
     * When true, ISAC is moved to the front of the m=audio line in local and remote SDP.
     */
    private boolean mPreferIsac;
    /**
     * Capture size and rate from settings after defaults and clamping; used for the first
     * startCapture and for every restart in startVideo.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoFps;
    /**
     * Starts true and is only ever cleared, when no capturer exists at constraint time; once
     * cleared, video stays off for later host starts as well.
     */
    private boolean mVideoCallEnabled = true;
    /**
     * Set from the capturer passed to setVideoCapturer and updated by the camera switch callback.
     */
    private boolean isFrontCamera = true;

    /**
     * Client-level listeners, called in insertion order for host errors and for the close at the
     * end of runDestroy.
     */
    private Set<RtcClientEvents> mRtcClientEvents = new LinkedHashSet<>();

    /**
     * Registered contexts; destroy disposes the shared resources only when this set is empty.
     */
    private Set<RtcChatContext> mRtcChatContexts;
    /**
     * Non-self sessions keyed by call id, filled by bindChat and read by getChat, enableAudio and
     * enableVideo; every access holds mChatLock.
     */
    private LinkedHashMap<String, ChatSession> mChats = new LinkedHashMap<>();
    private final Object mChatLock = new Object();
    /**
     * One session map per registered context, keyed by session id, created by allocChatContext and
     * dropped by deallocChatConext.
     */
    private HashMap<RtcChatContext, LinkedHashMap<String, ChatSession>> mChatSessions;
    /**
     * The single peer channel flagged as self; setting a new one first closes the old one through
     * closeSelfChat.
     */
    private RtcPeerChannel mSelfChat;
    private final Object mSelfLock = new Object();

    /**
     * Opened for each new peer connection while AEC dumps are enabled; the file is truncated each
     * time.
     */
    private ParcelFileDescriptor mAecDumpFileDescriptor;
    /**
     * True from the initialize that starts the host until the destroy that finds no contexts left;
     * both accessors synchronize on this instance.
     */
    private boolean mWorking;
    /**
     * Set on the executor by handleHostError; while true, new peer connections, camera switches
     * and format changes are refused. initialize and factory creation clear it.
     */
    private boolean isHostError;
    private Context mContext;
    private RtcCameraSwitchCallback mRtcCameraSwitchCallback;

    private RtcChatClient() {
        // One executor for the lifetime of the singleton; runDestroy does not shut it down, so
        // later initialize calls reuse it.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mRtcCameraSwitchCallback = new RtcCameraSwitchCallback();
        mChatSessions = new HashMap<>();
        mRtcChatContexts = new LinkedHashSet<>();
        mLogger = Logger.getLogger(LOGGER_NAME);
    }

    @Override
    public PcRouteAdapter getPcRouteAdapter() {
        return mHostPcAdapter;
    }

    @Override
    public SdpRouteAdapter getSdpRouteAdapter() {
        return mHostSdpAdapter;
    }

    public boolean existChatContext(RtcChatContext chatContext) {
        // Membership depends on RtcChatContext's equals and hashCode.
        return mRtcChatContexts.contains(chatContext);
    }

    private void allocChatContext(RtcChatContext chatContext) {
        // Calling this again for a context already present keeps its existing session map.
        if (!existChatContext(chatContext)) {
            mRtcChatContexts.add(chatContext);
            mChatSessions.put(chatContext, new LinkedHashMap<String, ChatSession>());
        }
    }

    private void deallocChatConext(RtcChatContext chatContext) {
        // Drops the context and its session map without closing anything; destroy calls
        // destroyChatSessions before this.
        mRtcChatContexts.remove(chatContext);
        mChatSessions.remove(chatContext);
    }

    /*
    * @param chatContext chat context
    * @return chat session
    * */
    public ChatSession getSession(RtcChatContext chatContext, String sessionId) {
        // Returns null for an unregistered context as well as for an unknown session id.
        if (!existChatContext(chatContext)) {
            return null;
        }

        return mChatSessions.get(chatContext).get(sessionId);
    }

    /*
    * @param chatContext chat context
    * @return LinkedHashMap<String, ChatSession> mapping of ChatSession
    * */
    private LinkedHashMap<String, ChatSession> getSessions(RtcChatContext chatContext) {
        // Throws on null, and returns null for a context that was never registered or was already
        // removed.
        if (chatContext == null)
            throw new NullPointerException();

        return mChatSessions.get(chatContext);
    }

    /*
    * @param chatContext chat context
    * @param a chat session instance
    * */
    private void addSession(RtcChatContext chatContext, ChatSession chatSession) {
        if (chatContext == null || chatSession == null)
            throw new NullPointerException();

        // A context must be registered through initialize first; a session whose id is already
        // present replaces the earlier entry.
        if (!existChatContext(chatContext))
            throw new IllegalStateException("addSession(). RtcChatContext must be set before add chat session.");

        mChatSessions.get(chatContext).put(chatSession.getSessionId(), chatSession);
    }

    private boolean removeSession(RtcChatContext chatContext, ChatSession chatSession) {
        if (chatContext == null || chatSession == null)
            throw new NullPointerException();

        // For an unregistered context this returns false before any map is changed.
        LinkedHashMap<String, ChatSession> sessions = mChatSessions.get(chatContext);
        if (!existChatContext(chatContext))
            return false;

        String sessionId = chatSession.getSessionId();
        ChatSession removed = sessions.remove(sessionId);
        // The call-id entry is dropped too, so getChat and enableAudio or enableVideo no longer
        // reach this session; an empty call id is skipped.
        String callId = chatSession.getRoom().getCallId();
        if (!TextUtils.isEmpty(callId)) {
            synchronized (mChatLock) {
                mChats.remove(callId);
            }
        }

        RtcPeerChannel peerChannel = chatSession.getPeerChannel();
        mLogger.fine("removeSession() Rtc chat context: " + chatContext.hashCode() + ", " +
                "remove chat session session-id: " + sessionId + ", peer: " + peerChannel
                + " total: " + sessions.size());

        // True only when the session id was present in the context's map.
        return removed != null;
    }

    private boolean removeAllSessions(RtcChatContext chatContext) {
        // Returns false for a null or unregistered context; otherwise clears every session's
        // call-id entry and then empties the context's map.
        if (chatContext == null || !existChatContext(chatContext))
            return false;

        LinkedHashMap<String, ChatSession> sessions = mChatSessions.get(chatContext);
        for (ChatSession session : sessions.values()) {
            String callId = session.getRoom().getCallId();
            if (!TextUtils.isEmpty(callId)) {
                synchronized (mChatLock) {
                    mChats.remove(callId);
                }
            }
        }
        sessions.clear();
        mLogger.fine("Rtc chat context: " + chatContext.hashCode() + ", " +
                "removing all chat sessions total: " + sessions.size());
        return true;
    }

    public final ChatSession createChatSession(RtcChatContext chatContext, LooperExecutor looperExecutor) {
        // The context builds the session with its own session events, and it is registered under
        // its session id; addSession throws IllegalStateException if the context was never
        // registered.
        ChatSession session = chatContext.createChatSession(chatContext.getRtcClientSessionEvents(), looperExecutor);
        addSession(chatContext, session);
        return session;
    }

    @Override
    public void closeChatSession(RtcChatContext chatContext, ChatSession chatSession) {
        // Unlike destroyChatSession, this calls close() on the session rather than disconnect();
        // in both, the session leaves the registries first and its peer is closed later on the
        // executor.
        if (!existChatContext(chatContext))
            return;

        removeSession(chatContext, chatSession);
        chatSession.close();
        final RtcPeerChannel peer = chatSession.getPeerChannel();
        if (peer != null) {
            // Closing on the executor keeps the close after any offer, answer or ICE task already
            // queued for this peer.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.close();
                }
            });
        }
    }

    @Override
    public void destroyChatSession(RtcChatContext chatContext, ChatSession chatSession) {
        if (!existChatContext(chatContext))
            return;

        removeSession(chatContext, chatSession);
        // Same flow as closeChatSession, except that the session is disconnected instead of
        // closed.
        chatSession.disconnect();
        final RtcPeerChannel peer = chatSession.getPeerChannel();
        if (peer != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.close();
                }
            });
        }
    }

    @Override
    public void destroyChatSessions(RtcChatContext chatContext) {
        if (!existChatContext(chatContext))
            return;

        // The sessions are disconnected on the caller's thread, their peers are collected, and all
        // the peers are closed in one executor task.
        final LinkedHashMap<String, ChatSession> sessions = getSessions(chatContext);
        if (sessions == null)
            return;

        mLogger.fine("destroyChatSessions(): " + chatContext.hashCode() + ", " +
                "disconnecting all chat sessions total: " + sessions.size());
        // Peers are copied into their own list because removeAllSessions empties the session map
        // right after the close task is queued.
        final ArrayList<RtcPeerChannel> peers = new ArrayList<>();
        for (ChatSession session : sessions.values()) {
            session.disconnect();
            final RtcPeerChannel peer = session.getPeerChannel();
            if (peer != null)
                peers.add(peer);
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (RtcPeerChannel peer : peers) {
                    peer.close();
                }
            }
        });

        // Also removes each session's call-id entry; the context itself stays registered until
        // deallocChatConext.
        removeAllSessions(chatContext);
    }

    @Override
    public void bindChat(final RtcChatContext chatContext, final RtcPeerChannel peer,
                         final ChatSession session, final EglBase.Context renderEGLContext) {
        // Runs on the executor, so it comes after the factory and constraint creation that
        // initialize queued earlier.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runCreatePeerConnection(peer, session, renderEGLContext);

                // A self peer replaces the previous self chat and is neither registered by call id
                // nor reported to the context.
                if (peer.isSelf()) {
                    mLogger.fine("created peer connection which has null WebSocket. means SelfChat.");
                    closeSelfChat();
                    setSelfChat(peer);
                } else {
                    String callId = session.getRoom().getCallId();
                    synchronized (mChatLock) {
                        // Keyed by call id, so a second session with the same call id replaces the
                        // first in mChats.
                        mChats.put(callId, session);
                    }
                    mLogger.fine("Peer connection added call-id: " + callId +
                            ", total: " + mChats.size());
                    if (chatContext != null) {
                        chatContext.onCreateChatComplete(session);
                    }
                }
            }
        });
    }

    @Override
    public RtcPeerChannel getSelfChat() {
        // mSelfLock guards mSelfChat for readers on other threads, since bindChat sets it from the
        // executor.
        synchronized (mSelfLock) {
            return mSelfChat;
        }
    }

    @Override
    public void closeSelfChat() {
        synchronized (mSelfLock) {
            if (mSelfChat != null) {
                mLogger.fine("Closing self peer chats.");
                // The old self chat is closed while the lock is still held and then cleared, so no
                // other thread can get it once it is closed.
                mSelfChat.close();
                mSelfChat = null;
            }
        }
    }

    @Override
    public void createOfferSdp(final ChatSession session) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Offers and answers use the shared SDP constraints; the created SDP comes back
                // through HostSdpRouteAdapter.onCreateSuccess.
                session.getPeerChannel().createOffer(mSdpMediaConstraints);
            }
        });
    }

    @Override
    public void createAnswerSdp(final ChatSession session) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                session.getPeerChannel().createAnswer(mSdpMediaConstraints);
            }
        });
    }

    @Override
    public void addRemoteIceCandidate(final ChatSession session, final IceCandidate candidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Queued on the executor so the candidate is applied after any SDP work already
                // queued for this peer.
                session.getPeerChannel().addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void addLocalIceCandidate(final ChatSession session, final IceCandidate candidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                session.getPeerChannel().addLocalIceCandidate(candidate);
            }
        });
    }

    @Override
    public void setRemoteDescription(final ChatSession session, final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The remote SDP is rewritten before it is applied: ISAC goes first in m=audio
                // when preferred, the preferred video codec goes first in m=video, and an opus
                // bitrate fmtp is added when the audio start bitrate is positive. For example, 32
                // kbps becomes maxaveragebitrate=32000.
                String sdpValue = sdp.description;
                if (mPreferIsac) {
                    sdpValue = preferCodec(sdpValue, RtcChatArguments.AudioCodec.ISAC.getValue(), true);
                }

                if (mVideoCallEnabled) {
                    sdpValue = preferCodec(sdpValue, mPreferredVideoCodec, false);
                }

                if (RtcChatArguments.getAudioStartBitrate() > 0) {
                    sdpValue = setStartBitrate(RtcChatArguments.AudioCodec.OPUS.getValue(), false, sdpValue,
                            RtcChatArguments.getAudioStartBitrate());
                }
                mLogger.fine("Set remote SDP");
                SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpValue);
                session.getPeerChannel().setRemoteDescription(sdpRemote);
            }
        });
    }

    @Override
    public void setLocalSdpSuccess(ChatSession session, SessionDescription sdp) {
        // Passed straight to the session on the caller's thread, with no hop to the executor.
        session.onLocalDescription(sdp);
    }

    @Override
    public void getStats(final ChatSession session) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The stats reports come back through onChatStatsReady.
                session.getStats();
            }
        });
    }

    @Override
    public void handleChatError(final ChatSession session, final String errorMessage) {
        // Logged at once on the caller's thread; the session is told on the executor, after tasks
        // already queued.
        mLogger.severe(errorMessage);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                session.onPeerConnectionError(errorMessage);
            }
        });
    }

    @Override
    public boolean isAudioEnabled() {
        return mAudioEnabled;
    }

    @Override
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    @Override
    public void onChatStatsReady(final ChatSession session, final StatsReport[] reports) {
        // Runs on whatever thread delivers the stats, with no hop to the executor.
        session.onPeerConnectionStatsReady(reports);
    }

    public static RtcChatClient instance() {
        return sInstance;
    }

    public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
        // Only takes effect if set before the executor runs the factory creation that initialize
        // queued.
        this.mOptions = options;
    }

    public boolean initialize(final Context context, RtcChatContext chatContext) {
        // Only the call that starts the host returns true; while the host is working, later calls
        // only register their context, and their contexts' capturers are never created.
        boolean initialized = false;
        if (!isWorking()) {
            // Debug off sets the logger to Level.OFF, which also silences the static SDP helpers
            // that use the same logger name.
            mLogger.setLevel(RtcChatArguments.isDebugEnabled() ? Level.ALL : Level.OFF);

            mFactory = null;
            mPreferIsac = false;
            mVideoCapturerStopped = false;
            mAudioEnabled = true;
            mVideoEnabled = true;
            isHostError = false;

            // The capturer swap is queued before the factory task, so runCreateMediaConstraints
            // sees the new capturer when it checks for null.
            setVideoCapturer(chatContext.createVideoCapturer());
            setWorking(true);
            initialized = true;
            // Factory creation is queued before constraint creation, and both are queued ahead of
            // any bindChat task, so peer connections find both ready.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runCreatePeerConnectionFactory(context);
                    runCreateMediaConstraints();
                }
            });

        }

        // Runs on every call, so each context is registered whether or not it started the host.
        allocChatContext(chatContext);

        return initialized;
    }

    public synchronized boolean isWorking() {
        return mWorking;
    }

    public synchronized void setWorking(boolean working) {
        mWorking = working;
    }

    private void runCreatePeerConnectionFactory(Context context) {
        // Runs only on the executor: it sets up tracing, codec preferences, audio device flags and
        // the Android globals, and then builds the factory.
        PeerConnectionFactory.initializeInternalTracer();
        if (RtcChatArguments.isTracingEnabled()) {
            PeerConnectionFactory.startInternalTracingCapture(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "webrtc-trace.txt");
        }

        mLogger.fine("Create peer connection factory.");
        // Cleared again here, since a handleHostError task queued before this one could have set
        // it.
        isHostError = false;

        // Initialize field trials.
        PeerConnectionFactory.initializeFieldTrials("");

        // Check preferred video codec.
        mPreferredVideoCodec = RtcChatArguments.VideoCodec.VP8.getValue();
        if (mVideoCallEnabled && RtcChatArguments.getVideoCodec() != null) {
            mPreferredVideoCodec = RtcChatArguments.getVideoCodec().getValue();
        }
        mLogger.fine("Preferred video codec: " + mPreferredVideoCodec);

        // Check if ISAC is used by default.
        mPreferIsac = RtcChatArguments.getAudioCodec() != null
                && RtcChatArguments.getAudioCodec() == RtcChatArguments.AudioCodec.ISAC;

        // The argument is the device blacklist flag, so passing false allows OpenSL ES and true
        // disables it.
        if (RtcChatArguments.isUseOpenSLES()) {
            mLogger.fine("Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        } else {
            mLogger.fine("Disable OpenSL ES audio even if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        }

        // For this flag and the two below, true selects the WebRTC software implementation over
        // the device's built-in effect.
        if (RtcChatArguments.isUseBuiltInAEC()) {
            mLogger.fine("Disable built-in AEC even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            mLogger.fine("Enable built-in AEC if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }

        if (RtcChatArguments.isUseBuiltInAGC()) {
            mLogger.fine("Disable built-in AGC even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        } else {
            mLogger.fine("Enable built-in AGC if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
        }

        if (RtcChatArguments.isUseBuiltInNS()) {
            mLogger.fine("Disable built-in NS even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        } else {
            mLogger.fine("Enable built-in NS if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }

        // Initialize Android stuff.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context,
                true, true,
                RtcChatArguments.isVideoCodecHwAcceleration())) {
            // A failure is reported to the client listeners, but the factory is still created
            // below.
            notifyRtcClientError("Failed to initializeAndroidGlobals");
        }

        if (mOptions != null) {
            mLogger.fine("Factory networkIgnoreMask option: " + mOptions.networkIgnoreMask);
        }

        mContext = context;
        // mOptions may be null, in which case the factory uses its default options.
        mFactory = new PeerConnectionFactory(mOptions);
        mLogger.fine("Peer connection factory created.");
    }

    private void runCreateMediaConstraints() {
        mPcConstraints = new MediaConstraints();

        // Create constraints for peer connections.
        // If loop back then DTLS SRTP will be disabled
        if (RtcChatArguments.isLoopBackEnabled()) {
            mPcConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "false"));
        } else {
            mPcConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
        }

        // Disable video call if no video capturer available.
        if (mVideoCapturer == null) {
            mLogger.warning("No camera on device. switch to audio only call");
            mVideoCallEnabled = false;
        }

        // Get video resolution from settings.
        if (mVideoCallEnabled) {
            // For example, 0x0 at 0 fps becomes 1280x720 at 30, and 1920x1080 at 60 becomes
            // 1280x1080 at 30.
            mVideoWidth = RtcChatArguments.getVideoWidth();
            mVideoHeight = RtcChatArguments.getVideoHeight();
            mVideoFps = RtcChatArguments.getVideoFps();
            // If video resolution not specified, use HD resolution.
            if (mVideoWidth == 0 || mVideoHeight == 0) {
                mVideoWidth = HD_VIDEO_WIDTH;
                mVideoHeight = HD_VIDEO_HEIGHT;
            }
            if (mVideoFps == 0) {
                mVideoFps = MAX_VIDEO_FPS;
            }
            // Check capture resolution.
            mVideoWidth = Math.min(mVideoWidth, MAX_VIDEO_WIDTH);
            mVideoHeight = Math.min(mVideoHeight, MAX_VIDEO_HEIGHT);
            mVideoFps = Math.min(mVideoFps, MAX_VIDEO_FPS);
        }

        // Create audio constraints.
        mAudioConstraints = new MediaConstraints();
        // With processing off, echo cancellation, gain control, high-pass filter and noise
        // suppression are all made mandatory "false".
        if (!RtcChatArguments.isAudioProcessingEnabled()) {
            mLogger.fine("Disabling audio processing");
            mAudioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            mAudioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            mAudioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
            mAudioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        }

        if (RtcChatArguments.isLevelControlEnabled()) {
            mLogger.fine("Enabling level control.");
            mAudioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(AUDIO_LEVEL_CONTROL_CONSTRAINT, "true"));
        }
        // Create SDP constraints.
        mSdpMediaConstraints = new MediaConstraints();
        // Audio is always requested; video is requested when video calls are on or loopback is
        // enabled.
        mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"));
        if (mVideoCallEnabled || RtcChatArguments.isLoopBackEnabled()) {
            mSdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            mSdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }
    }

    private void runCreatePeerConnection(RtcPeerChannel peerChat,
                                         ChatSession session,
                                         EglBase.Context renderEGLContext) {
        // With no factory or after a host error, this returns without setting any connection or
        // tracks on peerChat.
        if (mFactory == null || isHostError) {
            mLogger.severe("Peerconnection factory is not created");
            return;
        }

        mLogger.fine("Creating peer connection.");
        mLogger.fine("Peer connection constraints: " + mPcConstraints.toString());
        if (mVideoCallEnabled) {
            mLogger.fine("EGLContext: " + renderEGLContext);
            // The render EGL context is passed as both the encoder and the decoder context.
            mFactory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
        }

        List<PeerConnection.IceServer> iceServers = new LinkedList<>();
        // ICE servers come from the session's room; with no session the list is empty.
        if (session != null) {
            iceServers = session.getRoom().mIceServers;
        }
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are only useful when connecting to a server that supports
        // ICE-TCP.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;

        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        // The peer chat supplies the observer, so connection events go to that peer channel.
        PeerConnection peerConnection =
                mFactory.createPeerConnection(rtcConfig, mPcConstraints, peerChat.getPcObserver());

        if (RtcChatArguments.isDebugEnabled()) {
            // Enable java Logging.
            Logging.enableTracing("logcat:",
                    EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
            // Enable native webrtc logging.
            Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
        }

        // Each connection gets its own local stream, but its tracks draw from the shared sources,
        // so every peer sends the same capture.
        MediaStream mediaStream = mFactory.createLocalMediaStream("ARDAMS");
        if (mVideoCallEnabled) {
            // The video track is created and stored on the peer before the audio track; capture
            // starts inside createVideoTrack on first use.
            VideoTrack videoTrack = createVideoTrack(mVideoCapturer, peerChat);
            mediaStream.addTrack(videoTrack);
            peerChat.setLocalVideoTrack(videoTrack);
        }
        AudioTrack audioTrack = createAudioTrack();
        mediaStream.addTrack(audioTrack);
        peerChat.setLocalAudioTrack(audioTrack);

        peerConnection.addStream(mediaStream);
        peerChat.setPeerConnection(peerConnection);
        // The peer receives its connection before findVideoSender is called.
        peerChat.setLocalMediaStream(mediaStream);
        if (mVideoCallEnabled) {
            peerChat.findVideoSender();
        }

        if (RtcChatArguments.isAecDumpEnabled()) {
            try {
                File aecDumpFile = new File(Environment.getExternalStorageDirectory().getPath() +
                        File.separator + "Download/audio.aecdump");
                mAecDumpFileDescriptor =
                        ParcelFileDescriptor.open(aecDumpFile, ParcelFileDescriptor.MODE_READ_WRITE |
                                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                // A failure to open the file is logged, and the connection is still reported as
                // created.
                mFactory.startAecDump(mAecDumpFileDescriptor.getFd(), -1);
            } catch (IOException e) {
                mLogger.severe("Can not open aecdump file.\n" + e.getMessage());
            }
        }

        mLogger.fine("Peer connection created.");
    }

    private void setVideoCapturer(final RtcCapturer rtcCapturer) {
        // The field is swapped and the old capturer is stopped and disposed on the executor, after
        // any teardown queued before it.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor so the swap comes after teardown tasks queued before it,
                // and the old capturer is stopped and disposed there.
                final VideoCapturer oldCaptuer = mVideoCapturer;
                mVideoCapturer = rtcCapturer.capturer;
                if (oldCaptuer != null) {
                    destroyVideoCapturer(oldCaptuer);
                }
            }
        });
        // Set at once on the caller's thread, while the capturer itself is swapped only when the
        // executor reaches the task above.
        isFrontCamera = rtcCapturer.isFrontCamera;
    }

    private AudioTrack createAudioTrack() {
        // The first track creates the shared audio source with mAudioConstraints; later tracks
        // reuse it until runDestroy.
        if (mAudioSource == null) {
            mLogger.severe("createAudioTrack() AudioSource created.");
            mAudioSource = mFactory.createAudioSource(mAudioConstraints);
        }
        mLogger.severe("createAudioTrack() AudioSource state is : ."
                + mAudioSource.state().toString());
        AudioTrack track = mFactory.createAudioTrack(AUDIO_TRACK_ID, mAudioSource);
        // New tracks follow the last enableAudio value, so a peer added while muted starts muted.
        track.setEnabled(mAudioEnabled);
        return track;
    }

    private VideoTrack createVideoTrack(VideoCapturer capturer, RtcPeerChannel peerChat) {
        if (mVideoSource == null) {
            // Only the first track creates the source and starts capture at the configured size;
            // later peers reuse the running source.
            mVideoSource = mFactory.createVideoSource(capturer);
            capturer.startCapture(mVideoWidth, mVideoHeight, mVideoFps);
        }
        VideoTrack videoTrack = mFactory.createVideoTrack(VIDEO_TRACK_ID, mVideoSource);
        videoTrack.setEnabled(mVideoEnabled);
        // Each track also draws to the peer's own local renderer.
        videoTrack.addRenderer(new VideoRenderer(peerChat.getLocalRender()));
        return videoTrack;
    }

    public void destroy(RtcChatContext chatContext) {
        // Does nothing unless the host is working and a context is given.
        if (isWorking() && chatContext != null) {
            destroyChatSessions(chatContext);
            deallocChatConext(chatContext);

            // The switch callback is shared, so this clears camera handlers registered for every
            // context, not only this one.
            clearCameraSwitchHandlers();

            // Other contexts remain, so the shared factory and sources stay alive.
            if (!isIdleRtcContext())
                return;

            // Cleared before the teardown is queued, so an initialize made right after starts a
            // new host whose tasks run after runDestroy.
            setWorking(false);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runDestroy();
                }
            });
        }
    }

    private void runDestroy() {
        // Close and release necessary resources.
        if (mFactory != null && RtcChatArguments.isAecDumpEnabled()) {
            mFactory.stopAecDump();
        }

        closeSelfChat();

        mLogger.fine("Closing audio source.");
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }

        mLogger.fine("Stopping capture.");
        if (mVideoCapturer != null) {
            destroyVideoCapturer(mVideoCapturer);
            mVideoCapturer = null;
        }

        mLogger.fine("Closing video source.");
        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }

        mLogger.fine("Closing peer connection factory.");
        if (mFactory != null) {
            mFactory.dispose();
            mFactory = null;
        }

        // Cleared so the next host start uses default options unless
        // setPeerConnectionFactoryOptions is called again.
        mOptions = null;
        mLogger.fine("Closing peer connection manager done.");
        notifyRtcClientClosed();
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    private void destroyVideoCapturer(VideoCapturer capturer) {
        try {
            // An interrupt while stopping capture is rethrown as a RuntimeException before dispose
            // is reached.
            capturer.stopCapture();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        capturer.dispose();
    }

    public boolean isVideoCallEnabled() {
        return mVideoCallEnabled;
    }

    public boolean isHDVideo() {
        // False when video calls are off; otherwise true when width times height is at least
        // 921600, so 1280x720 is HD and 1280x719 is not.
        if (!mVideoCallEnabled)
            return false;

        return (mVideoWidth * mVideoHeight >= 1280 * 720) ? true : false;
    }

    public void enableAudio(final boolean enable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The flag is kept for tracks created later, and the change reaches every session
                // in mChats; the self chat is not in mChats.
                mAudioEnabled = enable;
                synchronized (mChatLock) {
                    Iterator<ChatSession> iterator = mChats.values().iterator();
                    while (iterator.hasNext()) {
                        ChatSession session = iterator.next();
                        session.getPeerChannel().enableAudio(enable);
                    }
                }
            }
        });
    }

    public void enableVideo(final boolean enable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mVideoEnabled = enable;
                synchronized (mChatLock) {
                    Iterator<ChatSession> iterator = mChats.values().iterator();
                    while (iterator.hasNext()) {
                        ChatSession session = iterator.next();
                        session.getPeerChannel().enableVideo(enable);
                    }
                }
            }
        });
    }

    public void stopVideo() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops only a running capturer; an interrupt is swallowed and the flag is still
                // set.
                if (mVideoCapturer != null && !mVideoCapturerStopped) {
                    mLogger.fine("Stop video source.");
                    try {
                        mVideoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                    }
                    mVideoCapturerStopped = true;
                }
            }
        });
    }

    public void startVideo() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Restarts at the stored settings size, not the output size set by
                // changeCaptureFormat.
                if (mVideoCapturer != null && mVideoCapturerStopped) {
                    mLogger.fine("Restart video source.");
                    mVideoCapturer.startCapture(mVideoWidth, mVideoHeight, mVideoFps);
                    mVideoCapturerStopped = false;
                }
            }
        });
    }

    public void setVideoMaxBitrate(final ChatSession session, final Integer maxBitrateKbps) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Queued on the executor like the other per-peer calls, so it runs after work
                // already queued for this peer.
                session.getPeerChannel().setVideoMaxBitrate(maxBitrateKbps);
            }
        });
    }

    private void runSwitchCamera() {
        // Only camera capturers can switch; the result arrives through mRtcCameraSwitchCallback.
        if (mVideoCapturer instanceof CameraVideoCapturer) {
            if (!mVideoCallEnabled || isHostError || mVideoCapturer == null) {
                mLogger.severe("Failed to switch camera. Video: " + mVideoCallEnabled + ". Error : "
                        + isHostError);
                return;
            }
            mLogger.fine("Switch camera");
            ((CameraVideoCapturer) mVideoCapturer).switchCamera(mRtcCameraSwitchCallback);
        } else {
            mLogger.fine("Will not switch camera, video caputurer is not a camera");
        }
    }

    public void switchCamera() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runSwitchCamera();
            }
        });
    }

    public boolean isFrontCamera() {
        // Reflects the last capturer set or the last successful switch, and may be read on any
        // thread.
        return isFrontCamera;
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runChangeCaptureFormat(width, height, framerate);
            }
        });
    }

    private void runChangeCaptureFormat(int width, int height, int framerate) {
        // Refused while video is off, after a host error, or with no capturer.
        if (!mVideoCallEnabled || isHostError || mVideoCapturer == null) {
            mLogger.severe("Failed to change capture format. Video: " + mVideoCallEnabled + ". Error : "
                    + isHostError);
            return;
        }
        mLogger.fine("changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        // Changes the source's output format only; the camera keeps capturing at the size it was
        // started with.
        mVideoSource.adaptOutputFormat(width, height, framerate);
    }

    public ChatSession getChat(String callId) {
        synchronized (mChatLock) {
            // Returns null for a null or empty call id.
            return TextUtils.isEmpty(callId) ? null : mChats.get(callId);
        }
    }

    private void setSelfChat(RtcPeerChannel chat) {
        synchronized (mSelfLock) {
            mSelfChat = chat;
        }
    }

    private void handleHostError(String message) {
        // Logged at once; on the executor the listeners are told first, and only then is the error
        // flag set.
        mLogger.severe("Report peer chat manager error: " + message);
        final String messageFinal = message;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyRtcClientError(messageFinal);
                isHostError = true;
            }
        });
    }

    public boolean isIdleRtcContext() {
        // True once every context has been removed, which lets destroy queue runDestroy.
        return mRtcChatContexts.size() == 0 ? true : false;
    }

    public boolean addRtcClientEventsListener(RtcClientEvents listener) {
        // The set is ordered; adding a listener that is already present returns false and changes
        // nothing.
        return mRtcClientEvents.add(listener);
    }

    public boolean removeRtcClientEventsListener(RtcClientEvents listener) {
        return mRtcClientEvents.remove(listener);
    }

    public void addCameraSwitchHandler(CameraVideoCapturer.CameraSwitchHandler handler) {
        mRtcCameraSwitchCallback.addCameraSwitchHandler(handler);
    }

    public void removeCameraSwitchHandler(CameraVideoCapturer.CameraSwitchHandler handler) {
        mRtcCameraSwitchCallback.removeCameraSwitchHandler(handler);
    }

    void clearCameraSwitchHandlers() {
        // Used by destroy; the handlers are shared by every context.
        mRtcCameraSwitchCallback.clearCameraSwitchHandlers();
    }

    private void notifyRtcClientError(String description) {
        // Listeners run on the calling thread, which is the executor for host errors and for the
        // close.
        for (RtcClientEvents rtcClientEvent : mRtcClientEvents) {
            rtcClientEvent.onRtcClientError(description);
        }
    }

    private void notifyRtcClientClosed() {
        for (RtcClientEvents rtcClientEvent : mRtcClientEvents) {
            rtcClientEvent.onRtcClientClosed();
        }
    }

    private static String setStartBitrate(String codec, boolean isVideoCodec,
                                          String sdp, int bitrateKbps) {
        Logger logger = Logger.getLogger(LOGGER_NAME);
        // Splits on CRLF, rewrites or inserts one fmtp line for the first rtpmap of the codec, and
        // rebuilds the text with a CRLF after every line.
        String[] lines = sdp.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        // Without an rtpmap line for the codec, the SDP is returned unchanged.
        if (codecRtpMap == null) {
            logger.warning("No rtpmap for " + codec + " codec");
            return sdp;
        }
        logger.fine("Found " +  codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                logger.fine("Found " + codec + " " + lines[i]);
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE
                            + "=" + bitrateKbps;
                } else {
                    lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE
                            + "=" + (bitrateKbps * 1000);
                }
                logger.fine("Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                logger.fine("Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    private static String preferCodec(String sdp, String codec, boolean isAudio) {
        Logger logger = Logger.getLogger(LOGGER_NAME);
        // Moves the payload type of the codec to the first format slot of the m=audio or m=video
        // line and leaves every other line as it was.
        final String[] lines = sdp.split("\r\n");
        int mLineIndex;
        final String codecPattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";

        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        mLineIndex = -1;
        String codecRtpMap = null;

        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        for (int i = 0;
                (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null);
                i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = Pattern.compile(codecPattern).matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }
        // Without the media line or the codec's rtpmap, the SDP is returned unchanged.
        if (mLineIndex == -1) {
            logger.warning("No " + mediaDescription +
                    " line, so can't prefer " + codec);
            return sdp;
        }
        if (codecRtpMap == null) {
            logger.warning("No rtpmap for " + codec);
            return sdp;
        }
        logger.fine("Found " +  codec + " rtpmap " + codecRtpMap
                + ", prefer at " + lines[mLineIndex]);
        String[] origLineParts = lines[mLineIndex].split(" ");
        // Needs at least one format after media, port and protocol; shorter lines are only logged.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            logger.fine("Change media description: " + lines[mLineIndex]);
        } else {
            logger.fine("Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // The result always ends with CRLF, even when the line was left unchanged.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Receives peer connection events tagged with their session; those that act on a session are
     * posted to mExecutor, while those that are only logged run on the caller's thread.
     */
    private class HostPcRouterAdapter implements PcRouteAdapter {
        @Override
        public void onIceCandidate(final ChatSession session, final IceCandidate candidate) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    session.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onSignalingChange(ChatSession session, final PeerConnection.SignalingState newState) {
            mLogger.fine("<RtcChatClient> Peer connection signaling state change: " + newState);
        }

        @Override
        public void onIceConnectionChange(final ChatSession session, final PeerConnection.IceConnectionState newState) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mLogger.fine("<RtcChatClient> IceConnectionState: " + newState);
                    // CONNECTED calls onIceConnected; DISCONNECTED and FAILED both call
                    // onIceDisconnected; every other state is only logged.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        session.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        session.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        session.onIceDisconnected();
                    }
                }
            });
        }

        @Override
        public void onIceGatheringChange(ChatSession session, final PeerConnection.IceGatheringState newState) {
            mLogger.fine("<RtcChatClient> ICE gathering state change: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(ChatSession session, final boolean receiving) {
            mLogger.fine("<RtcChatClient> ICE connection receiving changed to: " + receiving);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(final ChatSession session, final MediaStream stream) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A remote stream with more than one audio or video track goes to the error
                    // path and is not added to the peer.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        handleChatError(
                                session, "<RtcPeerChannel> Weird-looking stream: " + stream);
                        return;
                    }

                    session.getPeerChannel().addStream(stream);
                }
            });

        }

        @Override
        public void onRemoveStream(final ChatSession session, final MediaStream stream) {
            mLogger.fine("<RtcChatClient> remove stream: ");
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    session.getPeerChannel().removeStream(stream);
                }
            });
        }

        @Override
        public void onRenegotiationNeeded(ChatSession session) {
        }

        @Override
        public void onDataChannel(ChatSession session, final DataChannel dc) {
            mLogger.fine("<RtcChatClient> doesn't use data channels yet. data: " + dc.label());
        }

    }

    private class HostSdpRouteAdapter implements SdpRouteAdapter {
        /**
         * Rewrites the created SDP on the callback thread, using the same codec preferences as
         * setRemoteDescription but without the bitrate edit; it stores the result on the peer and
         * then applies it on the executor.
         */
        @Override
        public void onCreateSuccess(final ChatSession session, SessionDescription origSdp) {
            String sdpValue = origSdp.description;
            if (mPreferIsac) {
                sdpValue = preferCodec(
                        sdpValue, RtcChatArguments.AudioCodec.ISAC.getValue(), true);
            }
            if (mVideoCallEnabled) {
                sdpValue = preferCodec(
                        sdpValue, mPreferredVideoCodec, false);
            }

            final SessionDescription sdp = new SessionDescription(origSdp.type, sdpValue);
            final RtcPeerChannel chat = session.getPeerChannel();
            chat.setLocalSdp(sdp);

            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    chat.setLocalDescription(sdp);
                }
            });
        }

        @Override
        public void onSetSuccess(final ChatSession session) {
            RtcPeerChannel peer = session.getPeerChannel();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor, after any task already queued for this session.
                    session.setSdpSuccess();
                }
            });
        }

        @Override
        public void onCreateFailure(ChatSession session, String message) {
        }

        @Override
        public void onSetFailure(ChatSession session, String message) {
        }

    }

    /**
     * One instance serves every capturer; its handlers are kept in an unordered set and called on
     * the main looper.
     */
    private class RtcCameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
        private Set<CameraVideoCapturer.CameraSwitchHandler> mCameraSwitchHandlers;
        private Handler mHandler;
        public RtcCameraSwitchCallback() {
            mCameraSwitchHandlers = new HashSet<>();
            mHandler = new Handler(Looper.getMainLooper());
        }

        // Invoked on success. |isFrontCamera| is true if the new camera is front facing.
        @Override
        public void onCameraSwitchDone(final boolean isFrontCamera) {
            mLogger.fine("Switching camera front: " + isFrontCamera);
            // The client's flag changes on the callback thread before the handlers are posted, so
            // isFrontCamera already holds the new value when they run.
            RtcChatClient.this.isFrontCamera = isFrontCamera;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraVideoCapturer.CameraSwitchHandler handler : mCameraSwitchHandlers) {
                        handler.onCameraSwitchDone(isFrontCamera);
                    }
                }
            });
        }

        // Invoked on failure.
        @Override
        public void onCameraSwitchError(final String errorDescription) {
            mLogger.fine("Switching camera error: " + errorDescription);
            // Errors reach every registered handler on the main looper; the camera flag is left
            // unchanged.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraVideoCapturer.CameraSwitchHandler handler : mCameraSwitchHandlers) {
                        handler.onCameraSwitchError(errorDescription);
                    }
                }
            });

        }

        void addCameraSwitchHandler(CameraVideoCapturer.CameraSwitchHandler handler) {
            // A handler added twice is stored once, and removing it drops it entirely.
            mCameraSwitchHandlers.add(handler);
        }

        void removeCameraSwitchHandler(CameraVideoCapturer.CameraSwitchHandler handler) {
            mCameraSwitchHandlers.remove(handler);
        }

        void clearCameraSwitchHandlers() {
            mCameraSwitchHandlers.clear();
        }
    }

}
