package com.zalleria.alo.rtc;

import com.zalleria.alo.TestApp;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.AuthApiResponse;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.network.commad.AuthSignUpApiCommand;

import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The second user of a random chat: the app's WebSocketChatSession with its own credential, its peer
 * connection made by RtcChatClient, driven the way RtcChatActivity drives the app's sessions.
 * Make it after the app's main screen (which initializes RtcChatClient with a camera).
 */
final class Peer implements RtcChatContext, RtcSignalEvents, RtcConnectionEvents, RtcClientSessionEvents {

    final AuthApiResponse account;
    /** bodies of the peer messages received (chat, sticker, pen) */
    final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final Set<RtcClientSessionEvents> mEvents = new LinkedHashSet<>();
    private final LooperExecutor mLooper = new LooperExecutor();
    volatile WebSocketChatSession session;
    volatile boolean iceConnected;
    /** the partner said bye; the session is then finished, as it is on a channel error */
    volatile boolean closed;
    /** a passive peer makes no peer connection: its call never gets past notify connected */
    boolean passive;

    /** Signs up a new user through the app's sign-up command. */
    Peer(String gender) {
        this(new AuthSignUpApiCommand().id(TestApp.newEmail()).password(TestApp.PASSWORD)
                .birthday("19901231").gender(gender).buildApi().toBlocking().first());
    }

    /** A client of an account already logged in. */
    Peer(AuthApiResponse account) {
        this.account = account;
        mEvents.add(this);
        mLooper.requestStart();
        RtcChatClient.instance().initialize(RuntimeEnvironment.getApplication(), this);
    }

    String uid() {
        return account.getUser().getUid();
    }

    /** The uid of the partner the server paired this peer with, null before. */
    String partner() {
        return ((RtcRoom) session.getRoom()).mUid;
    }

    /** Opens a socket: logs in to the signalling server. */
    void open() {
        session = (WebSocketChatSession) RtcChatClient.instance().createChatSession(this, mLooper);
        session.addRtcSignalEventsListener(this);
        session.addRtcConnectionEventsListener(this);
        session.connect(RtcConnection.create(account.getWebsocket(), account.getLoginCredential()));
    }

    /** Opens a socket and asks for a random partner with the app's current filters. */
    void discover() {
        open();
        session.sendRandomChat(RandomChatSpec.newSpec(ChatSoftService.get()));
    }

    void hangUp() {
        RtcChatClient.instance().destroyChatSession(this, session);
    }

    @Override
    public void onRoomConnected(ChatSession session, Room room) {
        if (!passive) {
            RtcPeerChannel.create(this, session, null, frame -> { }, frame -> { });
        }
    }

    @Override
    public void onCreateChatComplete(ChatSession session) {
        ((WebSocketChatSession) session).update(513);
        if (session.getRoom().isCaller) {
            RtcChatClient.instance().createOfferSdp(session);
        }
    }

    @Override
    public void onRemoteDescription(ChatSession session, SessionDescription sdp) {
        if (session.getPeerChannel() != null) {
            RtcChatClient.instance().setRemoteDescription(session, sdp);
            if (!session.getRoom().isCaller) {
                RtcChatClient.instance().createAnswerSdp(session);
            }
        }
    }

    @Override
    public void onRemoteIceCandidate(ChatSession session, IceCandidate candidate) {
        if (session.getPeerChannel() != null) {
            RtcChatClient.instance().addRemoteIceCandidate(session, candidate);
        }
    }

    @Override
    public void onLocalDescription(ChatSession session, SessionDescription sdp) {
        if (session.getRoom().isCaller) {
            session.sendOfferSdp(sdp);
        } else {
            session.sendAnswerSdp(sdp);
        }
    }

    @Override
    public void onIceCandidate(ChatSession session, IceCandidate candidate) {
        session.sendLocalIceCandidate(candidate);
    }

    @Override
    public void onIceConnected(ChatSession session) {
        ((WebSocketChatSession) session).update(769);
        iceConnected = true;
    }

    @Override
    public void onChannelClose(ChatSession session) {
        closed = true;
        hangUp();
    }

    @Override public void onChannelError(ChatSession session, String description) { hangUp(); }
    @Override public void onPeerMessage(ChatSession session, JSONObject data) { messages.add(data); }

    @Override
    public ChatSession createChatSession(Set<RtcClientSessionEvents> events, LooperExecutor looper) {
        return new WebSocketChatSession(events, looper);
    }

    @Override public Set<RtcClientSessionEvents> getRtcClientSessionEvents() { return mEvents; }
    @Override public boolean addRtcClientSessionEventsListener(RtcClientSessionEvents l) { return mEvents.add(l); }
    @Override public boolean removeRtcClientSessionEventsListener(RtcClientSessionEvents l) {
        return mEvents.remove(l);
    }
    @Override public RtcCapturer createVideoCapturer() { return null; }
    @Override public void onChannelOpen() { }
    @Override public void onIceDisconnected(ChatSession session) { }
    @Override public void onPeerConnectionStatsReady(ChatSession session, StatsReport[] reports) { }
    @Override public void onPeerConnectionError(ChatSession session, String description) { }
    @Override public void onSuccessResponse(ChatSession session, String responseType, JSONObject data) { }
    @Override public void onFailResponse(ChatSession session, String responseType, JSONObject data) { }
    @Override public void onChatObsoleted(ChatSession session, JSONObject data) { }
    @Override public void onNotifyRejected(ChatSession session, String reason, JSONObject data) { }
}
