/*
 * Runs one chat signaling session over a WebSocket: it opens the socket, sends random-chat,
 * target-chat, answer, cancel, bye, SDP, ICE candidate, chat and pen commands as web command
 * objects, and turns incoming JSON packets into listener callbacks. Each incoming packet is an
 * array of a header object and an optional body object; the header's "response", "notify" or
 * "peer" key selects one of three dispatchers, and each dispatcher selects a parser by that key's
 * value. Every outgoing command is run through mExecutor, while the chat type and chat state are
 * guarded by the object's monitor, and ChatSoftService is told of each change to them. A session
 * starts in chat state 1, startChat moves it into a request state, update moves it onward, and
 * runClose returns it to 1 through finishChat. Events fan out to four collections: signal, RTC
 * connection, client session and session connection listeners.
 */
package com.zalleria.alo.rtc;

import android.text.TextUtils;

import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.PenDataSet;
import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.network.TargetChatSpec;
import com.zalleria.alo.network.commad.ByeWebCommand;
import com.zalleria.alo.network.commad.KeepAliveWebCommand;
import com.zalleria.alo.network.commad.PeerAnswerSdpWebCommand;
import com.zalleria.alo.network.commad.PeerCandidateWebCommand;
import com.zalleria.alo.network.commad.PeerChatWebCommand;
import com.zalleria.alo.network.commad.PeerOfferSdpWebCommand;
import com.zalleria.alo.network.commad.PeerPenWebCommand;
import com.zalleria.alo.network.commad.RandomChatCancelWebCommand;
import com.zalleria.alo.network.commad.RandomChatWebCommand;
import com.zalleria.alo.network.commad.TargetChatAnswerWebCommand;
import com.zalleria.alo.network.commad.TargetChatCancelWebCommand;
import com.zalleria.alo.network.commad.TargetChatWebCommand;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * The socket client reports open, message, close and error back through the WebSocketEvents
 * methods, and the remaining peer-connection callbacks are relayed to the RTC connection listeners
 * with this session as the source.
 */
public class WebSocketChatSession implements ChatSession, WebSocketChannelClient.WebSocketEvents {

    /**
     * Passed as the command argument to client-session listeners so they can tell which request a
     * success or failure belongs to; RESPONSE_ANSWER also serves as the canonical SDP type name in
     * loopback mode.
     */
    public static final String RESPONSE_CALL = "call";
    public static final String RESPONSE_CANCEL = "cancel";
    public static final String RESPONSE_ANSWER = "answer";
    /**
     * Chat types are bit masks. TYPE_TARGET_CHAT is 0x10, so friend is 0x12, history is 0x14 and
     * url is 0x11. isTargetChat tests the 0x10 bit, which all three carry and discover (0x01)
     * lacks. URL chat shares its low bit with TYPE_DISCOVER_CHAT, but isRandomChat compares for
     * equality, so 0x11 is never a random chat.
     */
    public static final int TYPE_NONE = 0x0;
    public static final int TYPE_DISCOVER_CHAT = 0x01;
    public static final int TYPE_TARGET_CHAT = 0x10;
    public static final int TYPE_FRIEND_CHAT = TYPE_TARGET_CHAT|0x02;
    public static final int TYPE_HISTORY_CHAT = TYPE_TARGET_CHAT|0x04;
    public static final int TYPE_URL_CHAT = TYPE_TARGET_CHAT|0x01;
    /**
     * 180 * 1000 = 180000 ms, or three minutes. It is used as both the initial delay and the
     * period, so the first keep-alive goes out three minutes after the socket opens.
     */
    private static final int KEEP_ALIVE_INTERVAL = 180*1000;

    private final LooperExecutor mExecutor;

    private RtcRoom mRoom;
    private WebSocketChannelClient mWebSocket;
    /**
     * NEW until onWebSocketOpen sets CONNECTED. runClose sets CLOSED, and handleChannelError sets
     * ERROR. Send methods refuse to write unless the state is CONNECTED.
     */
    private ConnectionState mConnectionState;
    /**
     * Set by connect from the caller's ChatSession.Connection. It supplies the server, the
     * credential and the loopback flag.
     */
    private RtcConnection mRtcConnection;
    /**
     * Set through setPeerChannel. The SDP and candidate send methods, enableStatsEvents, getStats
     * and onError dereference it without a null check, so it has to be set before any of them is
     * called.
     */
    private RtcPeerChannel mRtcPeerChannel;
    /**
     * Set when the peer sends bye, so that disconnect does not send a bye back. Nothing in this
     * class resets it.
     */
    private boolean mGotBye = false;

    /**
     * Signal and connection listeners live in lists, so adding one twice delivers each event
     * twice. Session connection listeners are a CopyOnWriteArraySet, held once each in insertion order.
     */
    private List<RtcSignalEvents> mRtcSignalEvents;
    private List<RtcConnectionEvents> mRtcConnectionEvents;
    /**
     * The caller's own set, used as given. This class never adds to it or removes from it.
     */
    private Set<RtcClientSessionEvents> mRtcClientSessionEvents;
    private Set<SessionConnectionEvents> mSessionConnectionEvents;

    /**
     * A random UUID fixed for the lifetime of the instance.
     */
    private String mSessionId;
    private int mChatType = TYPE_NONE;
    /**
     * State 1 is the only state from which startChat accepts a new request, and finishChat returns
     * the session to it.
     */
    private int mSessionState = 1;
    /**
     * Recorded only after startChat accepts a random or target request. finishChat does not clear
     * it.
     */
    private ChatSpec mChatSpec;
    private boolean isAlive;
    /**
     * isAlive has its own lock rather than the object monitor, so toggling it never waits on the
     * synchronized chat-state methods.
     */
    private final Object mAliveLock = new Object();
    /**
     * Null whenever keep-alive is not running. A Timer cannot be reused after cancel, so
     * stopKeepAlive drops it and startKeepAlive builds a new one.
     */
    private Timer mTimer;
    /**
     * Stamped on the caller's thread when connect is called. Before any connect it stays 0, so
     * getTimeDuration then returns the whole epoch time.
     */
    private long mBeginTimeMs = 0;

    /**
     * Performs no I/O. It only builds an empty room, the listener collections and a fresh session
     * id, and starts in state NEW.
     */
    public WebSocketChatSession(Set<RtcClientSessionEvents> events, LooperExecutor executor) {
        mRoom = new RtcRoom();
        // Listeners are removed on the UI thread while the socket thread notifies them.
        mRtcSignalEvents = new CopyOnWriteArrayList<RtcSignalEvents>();
        mRtcConnectionEvents = new CopyOnWriteArrayList<RtcConnectionEvents>();
        mSessionConnectionEvents = new CopyOnWriteArraySet<SessionConnectionEvents>();

        mRtcClientSessionEvents = events;
        mExecutor = executor;
        mConnectionState = ConnectionState.NEW;
        mSessionId = UUID.randomUUID().toString();
    }

    @Override
    public void connect(ChatSession.Connection connection) {
        // Recorded before the work is queued, so getTimeDuration also counts the time the socket
        // takes to open.
        mBeginTimeMs = System.currentTimeMillis();
        mRtcConnection = (RtcConnection) connection;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppLog.d("[ALOWEB]", "<WebSocketChatSession> connecting to alo websocket. " + this + " thread-id: " + mExecutor.getId());
                // Resetting to NEW lets a session that ended in ERROR report errors again, because
                // handleChannelError fires only when the state is not already ERROR.
                mConnectionState = ConnectionState.NEW;
                mWebSocket = new WebSocketChannelClient(mExecutor, WebSocketChatSession.this);
                // A failed open reports a channel error and returns early, so the session is never
                // added to the ready list and onOpenSession is not fired. CONNECTED is set later,
                // and only by onWebSocketOpen.
                try {
                    mWebSocket.connect(mRtcConnection.mServer, mRtcConnection.mCredential);
                } catch (URISyntaxException | IOException | InterruptedException | NoSuchAlgorithmException | KeyManagementException e) {
                    AppLog.e("[ALOWEB]", "<WebSocketChannelClient> WebSocket open exception ", e);
                    handleChannelError("<WebSocketChatSession> WebSocket open exception: " + e.toString());
                    return;
                }
                // The session is announced to the chat service and to session listeners once the
                // socket connect call returns without an exception.
                ChatSoftService service = (ChatSoftService) SoftFactory.get().getChatService();
                service.addToReadyChatList(WebSocketChatSession.this);
                notifyOnOpenSession();
            }
        });
    }

    @Override
    public void disconnect() {
        // When the socket is CONNECTED, this first tells the server the session is leaving, with a
        // message chosen by chat state, and then always tears down. State 257, set by
        // sendRandomChat and sendTargetChat, sends a random or target cancel. States 513 and 769,
        // which only arrive through update, send bye. Any other state, such as 1 or 258, sends
        // nothing.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppLog.d("[ALOWEB]", "<WebSocketChatSession> disconnecting to alo WebSocket. connection state: " + mConnectionState + ", chat state: " + getChatStateString());

                if (mConnectionState == ConnectionState.CONNECTED) {
                    String cid;
                    switch (getChatState()) {
                        case 257:
                            if (isRandomChat()) {
                                new RandomChatCancelWebCommand().socket(mWebSocket).execute();
                            } else if (isTargetChat()) {
                                cid = mRoom.getCallId();
                                // The call id of a target call is stored only when a successful
                                // target_call response arrives. Until then there is nothing to
                                // cancel on the server, so only the socket is closed.
                                if (!TextUtils.isEmpty(cid)) {
                                    new TargetChatCancelWebCommand().cid(cid).socket(mWebSocket).execute();
                                } else {
                                    AppLog.d("[ALOWEB]", "<WebSocketChatSession> target_call.calling is not done yet. just disconnect WebSocket.");
                                }
                            }
                            break;
                        case 513:
                        case 769:
                            cid = mRoom.getCallId();
                            // Skipping the bye after the peer's own bye keeps the server from
                            // getting a farewell for a call that has already ended.
                            if (!mGotBye && !TextUtils.isEmpty(cid)) {
                                AppLog.d("[ALOWEB]", "<WebSocketChatSession> sending bye WebSocket command. call id(cid): " + cid);
                                new ByeWebCommand()
                                        .cid(cid)
                                        .socket(mWebSocket)
                                        .execute();
                            }
                            break;
                    }
                }

                // Runs whatever the connection state is, so a session that never reached CONNECTED
                // is still torn down and reset.
                runClose();
            }
        });
    }

    @Override
    public void close() {
        // Same teardown as disconnect, but no cancel or bye is sent to the server.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runClose();
            }
        });
    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        // Checked on the caller's thread, before queuing, so nothing is queued once the peer
        // channel is in error.
        if (mRtcPeerChannel.isError()) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike sendAnswerSdp, which silently drops the answer, an offer sent while not
                // connected raises a channel error.
                if (mConnectionState != ConnectionState.CONNECTED) {
                    handleChannelError("<WebSocketChatSession> sending offer SDP in non connected state.");
                    return;
                }

                AppLog.d("[ALOWEB]", "<WebSocketChatSession> sendOfferSdp() sending offer sdp.");

                new PeerOfferSdpWebCommand()
                        .cid(mRoom.getCallId())
                        .sdp(sdp)
                        .socket(mWebSocket)
                        .execute();

                // In loopback mode the local offer is fed back to the signal listeners as the
                // remote answer. fromCanonicalForm("answer") yields
                // SessionDescription.Type.ANSWER, with the same SDP text.
                if (mRtcConnection.mLoopback) {
                    SessionDescription sdpAnswer = new SessionDescription(SessionDescription.Type.fromCanonicalForm(RESPONSE_ANSWER), sdp.description);
                    notifyOnRemoteDescription(WebSocketChatSession.this, sdpAnswer);
                }
            }
        });
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        if (mRtcPeerChannel.isError()) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // In loopback mode the answer was already synthesized in sendOfferSdp, so nothing
                // goes to the server.
                if (mRtcConnection.mLoopback) {
                    AppLog.d("[ALOWEB]", "<WebSocketChatSession> sending answer in loopback mode.");
                    return;
                }

                // When not connected the answer is dropped without an error event.
                if (mConnectionState == ConnectionState.CONNECTED) {
                    new PeerAnswerSdpWebCommand()
                            .cid(mRoom.getCallId())
                            .sdp(sdp)
                            .socket(mWebSocket)
                            .execute();
                }
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        if (mRtcPeerChannel.isError()) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnectionState != ConnectionState.CONNECTED) {
                    handleChannelError("<WebSocketChatSession> sending local ICE candidate in non connected state.");
                    return;
                }

                new PeerCandidateWebCommand()
                        .cid(mRoom.getCallId())
                        .candidate(candidate)
                        .socket(mWebSocket)
                        .execute();
            }
        });
    }

    @Override
    public void sendLocalIceCandidate() {
        if (mRtcPeerChannel.isError()) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnectionState != ConnectionState.CONNECTED) {
                    handleChannelError("<WebSocketChatSession> sending local ICE candidate in non connected state.");
                    return;
                }

                // The list is fetched outside the lock but read and cleared inside it. Code that
                // adds to the list under the same lock therefore cannot have a candidate cleared
                // before it has been sent.
                Object localCandidateLock = mRtcPeerChannel.getLocalCandidateLock();
                List<IceCandidate> candidates = mRtcPeerChannel.getLocalIceCandidate();
                synchronized (localCandidateLock) {
                    for (IceCandidate candidate : candidates) {
                        new PeerCandidateWebCommand()
                                .cid(mRoom.getCallId())
                                .candidate(candidate)
                                .socket(mWebSocket)
                                .execute();
                    }
                    // Clearing after sending means a later flush sends only candidates gathered
                    // since this one.
                    candidates.clear();
                }
            }
        });
    }

    /**
     * 웹소켓을 통해 offer sdp를 전송한 후 remote sdp를 성공적으로 받았다는 의미.
     */
    @Override
    public void setSdpSuccess() {
        // Unlike the send methods, this tolerates a missing peer channel and does nothing in that
        // case.
        if (mRtcPeerChannel != null) {
            mRtcPeerChannel.setSdpSuccess(this);
        }
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public synchronized Room getRoom() {
        return mRoom;
    }

    @Override
    public void setPeerChannel(RtcPeerChannel peerChannel) {
        mRtcPeerChannel = peerChannel;
    }

    @Override
    public RtcPeerChannel getPeerChannel() {
        return mRtcPeerChannel;
    }

    @Override
    public void onWebSocketOpen() {
        AppLog.d("[ALOWEB]", "<WebSocketChatSession> WebSocket open. Alo successfully login.");
        // CONNECTED is set before the signal listeners hear onChannelOpen, so a listener that
        // starts sending from that callback passes the CONNECTED checks.
        startKeepAlive();
        mConnectionState = ConnectionState.CONNECTED;
        notifyOnChannelOpen();
    }

    @Override
    public void onWebSocketMessage(final String msg) {
        // Messages that arrive before the socket reports REGISTERED are dropped with only a log
        // line.
        if (mWebSocket.getState() != WebSocketChannelClient.WebSocketState.REGISTERED) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> Got WebSocket message in non registered state.");
            return;
        }

        AppLog.d("[ALOWEB]", "<WebSocketChatSession> onWebSocketMessage(): " + msg);

        try {
            // For example,
            // [{"response":"call","from":[a,"target_call"]},{"success":true,"cid":c,...}] gives
            // header index 0 and body index 1. Any JSONException thrown by a parser below is
            // caught here and becomes a channel error.
            JSONArray packet = new JSONArray(msg);
            JSONObject header = packet.getJSONObject(0);
            if (null == header) {
                handleChannelError("<WebSocketChatSession> WebSocket received invalid header. packet: " + packet.toString());
                return;
            }

            JSONObject body = null;
            // A one-element packet leaves body null, and each handler decides whether a missing
            // body is allowed.
            if (packet.length() > 1) {
                body = packet.getJSONObject(1);
            }

            // Keys are checked in the order response, notify, peer. A header carrying none of them
            // is ignored without any event.
            if (header.has("response")) {
                onResponseMessage(header, body);
            } else if (header.has("notify")) {
                onNotifyMessage(header, body);
            } else if (header.has("peer")) {
                onPeerMessage(header, body);
            }

        } catch (JSONException e) {
            handleChannelError("<WebSocketChatSession> WebSocket json error: " + e.toString());
        }
    }

    @Override
    public void onWebSocketClose() {
        AppLog.d("[ALOWEB]", "<WebSocketChatSession> onWebSocketClose");
        stopKeepAlive();
        AppLog.d("[ALOWEB]", "<WebSocketChatSession> keep alive stopped.");
        notifyOnChannelClose(this);
    }

    @Override
    public void onWebSocketError(String description) {
        handleChannelError("<WebSocketChatSession> WebSocket error: " + description);
    }

    /**
     * Logs on the calling thread, then switches the state on mExecutor. Only the first error after
     * a state change reaches listeners. Later ones are logged only, until connect resets the state
     * to NEW.
     */
    private void handleChannelError(final String message) {
        AppLog.e("[ALOWEB]", message);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnectionState != ConnectionState.ERROR) {
                    mConnectionState = ConnectionState.ERROR;
                    notifyOnChannelError(WebSocketChatSession.this, message);
                }
            }
        });
    }

    /**
     * Milliseconds since connect was last called. It keeps growing after close, because nothing
     * stops or resets the start stamp.
     */
    public long getTimeDuration() {
        return System.currentTimeMillis() - mBeginTimeMs;
    }

    /**
     * Order: stop the keep-alive timer, mark CLOSED, close the socket if it is open, drop the
     * socket reference, reset the chat type and state, then tell session listeners the session has
     * closed.
     */
    private void runClose() {
        stopKeepAlive();
        mConnectionState = ConnectionState.CLOSED;
        if (null != mWebSocket) {
            if (mWebSocket.isConnected()) {
                mWebSocket.disconnect(true);
            }
            // With the reference cleared, a keep-alive task already queued on mExecutor finds null
            // and skips its send.
            mWebSocket = null;
        }
        finishChat();
        notifyOnCloseSession();
    }

    public boolean isAlive() {
        synchronized (mAliveLock) {
            return isAlive;
        }
    }

    public void setAlive(boolean alive) {
        synchronized (mAliveLock) {
            this.isAlive = alive;
        }
    }

    /**
     * Does nothing when a timer already exists, so repeated opens do not stack timers. The daemon
     * Timer thread only posts to mExecutor, so the keep-alive command is written on the same
     * executor as every other command.
     */
    public final void startKeepAlive() {
        AppLog.d("[ALOWEB]", "<WebSocketChatSession> startKeepAlive");
        if (null == mTimer) {
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The catch keeps a failed keep-alive send from escaping the executor
                            // task; the failure is only logged.
                            try {
                                if (null != mWebSocket) {
                                    new KeepAliveWebCommand()
                                            .socket(mWebSocket)
                                            .execute();
                                }
                            } catch (Exception e) {
                                AppLog.e("[ALOWEB]", "<WebSocketChatSession> keep alive timer task has exception.", e);
                            }
                        }
                    });
                }
            }, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL);
        }
    }

    public final void stopKeepAlive() {
        AppLog.d("[ALOWEB]", "<WebSocketChatSession> stopKeepAlive");
        if (null != mTimer) {
            AppLog.d("[ALOWEB]", "<WebSocketChatSession> close keep alive timer from onWebSocketClose().");
            // cancel stops future runs and purge drops cancelled tasks from the queue. The field
            // is then cleared so the next startKeepAlive builds a new Timer.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    public synchronized String getCallId() {
        // mRoom is never null after the constructor, so this returns the room's call id, which is
        // whatever the response and notify parsers last stored.
        if (mRoom != null) {
            return mRoom.getCallId();
        }
        return "";
    }

    /**
     * 랜덤채팅이나 타겟채팅을 요청하기 위해 필요한 상태변경을 얻는다.
     *
     * @param type 채팅 타입
     * @param state 변경할 상태
     * @return 상태를 변경했으면 true, 변경할 수 없으면 false 리턴
     */
    private synchronized boolean startChat(int type, int state) {
        // Synchronized, so two concurrent requests cannot both pass. For example, sendRandomChat
        // on an idle session gives type 0x01 and state 257 and returns true. A second request
        // while in 257 returns false and leaves both fields unchanged.
        if (mSessionState == 1 && type != TYPE_NONE) {
            mChatType = type;
            mSessionState = state;
            ChatSoftService.get().updateChatState(this, state);
            return true;
        }
        return false;
    }

    /**
     * 웹소켓 상태를 SDP교환과 성공적인 ICE교환 후에 상태를 변경하기 위해 필요.
     * @param state
     */
    public synchronized void update(int state) {
        // Accepts any state value and does not check the current one. It is ignored when the type
        // is TYPE_NONE, which holds before a chat starts and after finishChat, so a late update on
        // a closed session changes nothing.
        if (mChatType != TYPE_NONE) {
            mSessionState = state;
            ChatSoftService.get().updateChatState(this, mSessionState);
        }
    }

    /**
     * 매칭이 되엇거나 거부 또는 취소 등의 모든 상태를 초기화한다.
     */
    private synchronized void finishChat() {
        // Resets only the type and state, and removes the session's entry from the chat service.
        // mChatSpec and the room's call id and partner fields are left as they were.
        mChatType = TYPE_NONE;
        mSessionState = 1;
        ChatSoftService.get().removeChatState(this);
    }

    public synchronized int getChatType() {
        return mChatType;
    }

    public synchronized int getChatState() {
        return mSessionState;
    }

    public synchronized String getChatStateString() {
        return RtcChatState.toStateString(mSessionState);
    }

    public synchronized boolean isRandomChat() {
        // 0x01 counts as random, while 0x11 (URL chat) does not, because the comparison is for
        // equality.
        return mChatType == TYPE_DISCOVER_CHAT;
    }

    public synchronized boolean isTargetChat() {
        // For example, friend 0x12 & 0x10 = 0x10, so it is a target chat, and discover 0x01 & 0x10
        // = 0, so it is not.
        return ((mChatType & TYPE_TARGET_CHAT) == TYPE_TARGET_CHAT);
    }

    public synchronized ChatSpec getChatSpec() {
        return mChatSpec;
    }

    /**
     * 랜덤채팅을 요청
     * @param chatSpec 랜덤채팅 스펙 객체
     * @return true이면 return 멤버 변수 세팅.
     */
    public boolean sendRandomChat(final RandomChatSpec chatSpec) {
        // The state change is committed on the caller's thread before the command is queued. A
        // true result therefore means only that the request was accepted locally, not that the
        // server received it.
        if (!startChat(TYPE_DISCOVER_CHAT, 257)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> sendRandomChat() chat state is not valid to start random chat. " + mSessionState);
            return false;
        }

        mChatSpec = chatSpec;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new RandomChatWebCommand()
                        .spec(chatSpec)
                        .socket(mWebSocket)
                        .execute();
            }
        });
        return true;
    }

    /**
     * 타겟채팅을 요청
     * @param chatSpec 타겟채팅 스펙 객체
     * @return true이면 return 멤버 변수 세팅.
     */
    public boolean sendTargetChat(final TargetChatSpec chatSpec) {

        // Throws before any state change, so a rejected spec leaves the session idle. The spec's
        // own type value becomes the chat type.
        if (!chatSpec.isTargetChat()) {
            throw new IllegalStateException("<WebSocketChatSession> sendTargetChat() invalid chat type. must be one of the values(friend,history,url)");
        }

        if (!startChat(chatSpec.getType(), 257)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> sendTargetChat() chat state is not valid to start target chat. " + mSessionState);
            return false;
        }

        mChatSpec = chatSpec;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new TargetChatWebCommand()
                        .spec(chatSpec)
                        .socket(mWebSocket)
                        .execute();
            }
        });
        return true;
    }

    /**
     * 타겟채팅 요청을 취소
     * @param cid 타겟채팅 호출로 전달받은 call-id
     * @return 타겟채팅 호출 중인 상태이면 true 리턴
     */
    public boolean sendTargetChatCancel(final String cid) {

        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("<WebSocketChatSession> sendTargetChatCancel() invalid call-id.");
        }

        // Sent only while a target request is still in state 257. The state is not changed here;
        // the server's cancel response later drives onWebSocketClose.
        if (isTargetChat() && getChatState() == 257) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mWebSocket != null) {
                        new TargetChatCancelWebCommand()
                                .cid(cid)
                                .socket(mWebSocket)
                                .execute();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Moves the session from state 1 to 258 with the caller's chat type. TYPE_NONE is rejected by
     * startChat. The room keeps the call id only once a successful target_call answer response
     * arrives.
     */
    public boolean sendTargetChatAnswer(final int chatType, final String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("<WebSocketChatSession> sendTargetChatAnswer() invalid call-id.");
        }

        if (!startChat(chatType, 258)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> sendTargetChatAnswer() chat state is not valid to start target chat. " + mSessionState);
            return false;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new TargetChatAnswerWebCommand()
                        .cid(cid)
                        .socket(mWebSocket)
                        .execute();
            }
        });
        return true;
    }

    /**
     * The call id comes from the caller rather than the room. The CONNECTED check runs on the
     * caller's thread, and when it fails the message is dropped without an event.
     */
    public void sendPeerChatMessage(final String message, final String sticker, final String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("<WebSocketChatSession> sentPeerMessage() invalid call-id.");
        }

        if (mConnectionState == ConnectionState.CONNECTED) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    new PeerChatWebCommand()
                            .cid(cid)
                            .message(message)
                            .sticker(sticker)
                            .socket(mWebSocket)
                            .execute();
                }
            });
        }
    }

    public void sendPeerPenMessage(final int commandType, final PenDataSet data) {

        // Uses the room's call id, so this throws IllegalArgumentException until a call id has
        // been stored. For example, command 0x11 attaches the pen data and 0x01 sends the command
        // alone.
        final String cid = getCallId();
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("<WebSocketChatSession> sendPeerPenMessage() invalid call-id.");
        }

        if (mConnectionState == ConnectionState.CONNECTED) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    PeerPenWebCommand command = new PeerPenWebCommand()
                            .cid(cid)
                            .command(commandType);
                    // commands with the 0x10 bit carry pen data
                    if ((commandType & 0x10) == 0x10) {
                        command.data(data);
                    }
                    command.socket(mWebSocket).execute();
                }
            });
        }
    }

    /**
     * ***
     * WebSocket Message processes
     * -----------------------------------------------------------------------------------------------------------
     */

    private void onResponseMessage(JSONObject header, JSONObject body) throws JSONException {
        // A keep-alive reply only logs its body's "message" field. cancel and answer replies are
        // handed on even when the body is null, while a call reply needs a body.
        String responseValue = header.getString("response");
        if (responseValue.equals("keepalive")) {
            AppLog.d("[ALOWEB]", "<WebSocketChatSession> keep alive response: " + body.getString("message") + " at " + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(System.currentTimeMillis())));
        } else if (responseValue.equals("call")) {
            if (body == null) {
                handleChannelError("<WebSocketChatSession> WebSocket<response-call> received packet body is null.");
                return;
            }
            onParseResponseCall(header, body);
        } else if (responseValue.equals("cancel")) {
            onParseResponseCancel(header, body);
        } else if (responseValue.equals("answer")) {
            onParseResponseAnswer(header, body);
        }
    }

    /**
     * Maps the notify name to an index and then to a parser. Unknown names stay at -1 and are
     * ignored. A null body is rejected for every notify name, including unknown ones.
     */
    private void onNotifyMessage(JSONObject header, JSONObject body) throws JSONException {
        String notifyValue = header.getString("notify");

        if (body == null) {
            handleChannelError("<WebSocketChatSession> WebSocket<notify> received packet body is null.");
            return;
        }

        int notifyType = -1;
        switch (notifyValue) {
            case "connected":
                notifyType = 0;
                break;
            case "rejected":
                notifyType = 1;
                break;
            case "obsoleted":
                notifyType = 2;
                break;
            case "error":
                notifyType = 3;
                break;
        }

        switch (notifyType) {
            case 0:
                onParseNotifyConnected(header, body);
                break;
            case 1:
                onParseNotifyRejected(header, body);
                break;
            case 2:
                onParseNotifyObsoleted(header, body);
                break;
            case 3:
                onParseNotifyError(header, body);
                break;
        }
    }

    private void onPeerMessage(JSONObject header, JSONObject body) throws JSONException {
        // sdp_offer and sdp_answer share one parser, because the body's own "type" field decides
        // the SDP type. A bye needs no body. A message body is forwarded even when null, and
        // unknown peer values are ignored.
        String peerValue = header.getString("peer");
        if (peerValue.equals("sdp_offer") || peerValue.equals("sdp_answer")) {
            if (body == null) {
                handleChannelError("<WebSocketChatSession> WebSocket<peer-sdp_offer> received packet body is null.");
                return;
            }
            onParsePeerSdp(header, body);
        } else if (peerValue.equals("sdp_candidate")) {
            if (body == null) {
                handleChannelError("<WebSocketChatSession> WebSocket<peer-sdp_offer> received packet body is null.");
                return;
            }
            onParsePeerCandidate(header, body);
        } else if (peerValue.equals("bye")) {
            onParsePeerBye(header);
        } else if (peerValue.equals("message")) {
            onParsePeerMessage(header, body);
        }
    }

    /**
     * call 요청에 대한 응답을 처리하고 target_call이면 call-id를 저장한다.
     *
     * @param header
     * @param body
     */
    private void onParseResponseCall(JSONObject header, JSONObject body) throws JSONException {
        // The second "from" entry names the proxy. For example, from [a,"target_call"] gives
        // "target_call". A missing or unknown proxy is only logged, with no event sent.
        JSONArray array = header.getJSONArray("from");
        String proxyValue = array.length() > 1 ? array.getString(1) : null;
        if (TextUtils.isEmpty(proxyValue)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseResponseCall() proxy header cannot be null: " + header.toString());
            return;
        }

        if (!proxyValue.equals("target_call") && !proxyValue.equals("discover_call")) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseResponseCall() invalid proxy header: " + header.toString());
            return;
        }

        // Success listeners are notified before the call id is stored, so during onSuccessResponse
        // the room still holds the previous call id.
        if (body.optBoolean("success")) {
            notifyOnSuccessResponse(this, RESPONSE_CALL, body);
            String cid;
            if (proxyValue.equals("target_call")) {
                cid = body.getString("cid");
                String type = body.getString("type");
                // required fields per call type
                if (type.equals("friend") || type.equals("history")) {
                    // The values are discarded. getString only demands that the field is present,
                    // and a missing one throws a JSONException that onWebSocketMessage turns into
                    // a channel error.
                    body.getString("uid");
                } else if (type.equals("direct")) {
                    body.getString("code");
                }

                // These are the proxy type and call id that onParseNotifyConnected later requires
                // a target call to match.
                mRoom.mProxyType = proxyValue;
                mRoom.setCallId(cid);
                AppLog.d("[ALOWEB]", "<WebSocketChatSession> target_call registered. type: " + type + " call-id: " + cid);
            } else if (proxyValue.equals("discover_call")) {
                AppLog.d("[ALOWEB]", "<WebSocketChatSession> discover_call registered.");
            }
        } else {
            notifyOnFailResponse(this, RESPONSE_CALL, body);
        }
    }

    private void onParseResponseCancel(JSONObject header, JSONObject body) throws JSONException {
        JSONArray array = header.getJSONArray("from");
        String proxyValue = array.length() > 1 ? array.getString(1) : null;
        if (TextUtils.isEmpty(proxyValue)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseResponseCancel() invalid proxy header: " + header.toString());
            return;
        }

        if (!proxyValue.equals("target_call") && !proxyValue.equals("discover_call")) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseResponseCancel() invalid proxy header: " + header.toString());
            return;
        }

        // For target calls the cid is only logged, with "" when it is absent.
        if (proxyValue.equals("target_call")) {
            String cid = body.optString("cid", "");
            AppLog.d("[ALOWEB]", "<WebSocketChatSession> onParseResponseCancel() target call canceled call-id: " + cid);
        }

        // Every cancel response with a valid proxy ends in onWebSocketClose, which stops
        // keep-alive and reports channel close to the signal listeners.
        onWebSocketClose();
    }

    private void onParseResponseAnswer(JSONObject header, JSONObject body) throws JSONException {
        JSONArray array = header.getJSONArray("from");
        String proxyValue = array.length() > 1 ? array.getString(1) : null;
        if (TextUtils.isEmpty(proxyValue)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseResponseAnswer() invalid proxy header: " + header.toString());
            return;
        }

        // Only target calls can be answered, so any other proxy is logged and ignored.
        if (!proxyValue.equals("target_call")) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseResponseAnswer() invalid proxy header: " + header.toString());
            return;
        }

        // A successful answer stores the proxy and call id, with "" if no cid is present, without
        // notifying success listeners. Only failures are reported, with RESPONSE_ANSWER.
        if (body.optBoolean("success")) {
            String cid = body.optString("cid", "");
            mRoom.mProxyType = proxyValue;
            mRoom.setCallId(cid);
        } else {
            notifyOnFailResponse(this, RESPONSE_ANSWER, body);
        }
    }

    private void onParseNotifyConnected(JSONObject header, JSONObject body) throws JSONException {
        JSONArray array = header.getJSONArray("from");
        // A missing proxy defaults to "" here rather than null, and it fails the same emptiness
        // check.
        String proxyValue = array.length() > 1 ? array.getString(1) : "";
        if (TextUtils.isEmpty(proxyValue)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseNotifyConnected() invalid proxy header: " + header.toString());
            return;
        }

        boolean isTargetCall = proxyValue.equals("target_call");

        if (!proxyValue.equals("discover_call") && !isTargetCall) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseNotifyConnected() invalid proxy header: " + header.toString());
            return;
        }

        // A target call must match the proxy and call id already stored from a call or answer
        // response, or a channel error is raised and the room stays unfilled. A discover call
        // adopts the proxy and call id from this notify.
        final String cid = body.getString("cid");
        if (isTargetCall) {
            if (!mRoom.mProxyType.equals(proxyValue) || !mRoom.getCallId().equals(cid)) {
                handleChannelError("<WebSocketChatSession> onParseNotifyConnected() target-call has invalid proxy or call-id: " + body.toString());
                return;
            } else {
                AppLog.d("[ALOWEB]", "<WebSocketChatSession> onParseNotifyConnected() target_call(" + proxyValue + " call-id(" + cid + ") connected.");
            }
        } else {
            mRoom.mProxyType = proxyValue;
            mRoom.setCallId(body.getString("cid"));
        }

        // Fields read with getString or getJSONObject are required, and a missing one aborts the
        // whole notify as a channel error. opt fields fall back to "" or 0.
        JSONObject peerInfo = body.getJSONObject("partner_info");
        mRoom.mUid = peerInfo.getString("uid");
        mRoom.mDisplayName = peerInfo.getString("name_display");
        mRoom.mGender = peerInfo.optString("gender");
        mRoom.mWhatsup = peerInfo.getString("whatsup");
        mRoom.mLike = peerInfo.optInt("like", 0);
        mRoom.mDislike = peerInfo.optInt("dislike", 0);

        JSONObject property = peerInfo.getJSONObject("property");
        mRoom.mCountryCode = property.getString("country_code");
        mRoom.mCountryName = property.getString("country_name");
        mRoom.mCityName = property.getString("city_name");
        mRoom.mLocale = property.optString("locale");
        mRoom.mTimeZone = property.optString("timezone");

        String screenShotValue = peerInfo.getJSONObject("setting").getString("allow_screenshot");
        // Only the exact value "on" allows screenshots. Any other value, or an empty one,
        // disallows them.
        mRoom.mAllowScreenShot = !TextUtils.isEmpty(screenShotValue) && screenShotValue.equals("on");

        if (body.has("shared_interest")) {
            // Entries are appended without clearing mSharedInterests, so a second connected notify
            // on the same room adds to the earlier list.
            array = body.optJSONArray("shared_interest");
            for (int i = 0; i < array.length(); i++) {
                mRoom.mSharedInterests.add(array.getString(i));
            }
        }
        // -1 marks a missing star value.
        mRoom.mStar = body.optInt("star", -1);

        int i;

        // STUN entries go first, then TURN, in packet order.
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

        // fall back to default ICE servers when the packet carries none
        array = body.optJSONArray("stun");
        if (array != null && array.length() > 0) {
            for (i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Each STUN entry contributes only its "urls" field, with no user name or
                // credential.
                iceServers.add(new PeerConnection.IceServer(object.getString("urls")));
            }
        } else {
            iceServers.add(new PeerConnection.IceServer("stun:ice.example"));
        }

        array = body.optJSONArray("turn");
        if (array != null && array.length() > 0) {
            for (i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String urls = object.getString("urls");
                String username = object.getString("username");
                String credential = object.getString("credential");
                // A TURN entry without "username" or "credential" throws, so the room is never
                // reported.
                iceServers.add(new PeerConnection.IceServer(urls, username, credential));
            }
        } else {
            iceServers.add(new PeerConnection.IceServer("turn:ice.example", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));
        }

        mRoom.mIceServers = iceServers;
        // "offer" is required and decides whether this side makes the offer. Only after every
        // field is filled are the signal listeners told the room is connected.
        mRoom.isCaller = body.getBoolean("offer");
        mRoom.mStart = body.getString("start");
        notifyOnRoomConnected(this, mRoom);
    }

    /**
     * 타겟채팅의 모든 거부가 이 notification에서 전달된다.
     *
     * @param header
     * @param body
     */
    private void onParseNotifyRejected(JSONObject header, JSONObject body) throws JSONException {
        // Only target calls are rejected this way, and other proxies are logged and ignored. "cid"
        // and "reason" are read while building the log line, so when either is missing a
        // JSONException is thrown before listeners are notified.
        JSONArray array = header.getJSONArray("from");
        String proxyValue = array.length() > 1 ? array.getString(1) : null;
        if (TextUtils.isEmpty(proxyValue)) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseNotifyRejected() proxy header cannot be null: " + header.toString());
            return;
        }

        if (!proxyValue.equals("target_call")) {
            AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseNotifyRejected() invalid proxy header: " + header.toString());
            return;
        }

        AppLog.d("[ALOWEB]", "<WebSocketChatSession> onParseNotifyRejected() target_call(" + proxyValue + ") rejected. cid: " + body.getString("cid") + " reason: " + body.getString("reason"));

        notifyOnNotifyRejected(this, proxyValue, body);
    }

    /**
     * obsoleted peer가 이 notification에서 전달된다.
     *
     * @param header
     * @param body
     */
    private void onParseNotifyObsoleted(JSONObject header, JSONObject body) throws JSONException {
        // "reason" is required, so a body without it becomes a channel error instead of an
        // obsolete event.
        AppLog.d("[ALOWEB]", "<WebSocketChatSession> onParseNotifyObsoleted() reason: " + body.getString("reason"));
        notifyOnChatObsoleted(this, body);
    }

    private void onParseNotifyError(final JSONObject header, JSONObject body) throws JSONException {
        // Every error notify becomes a channel error. Only reason "peer_out" gets a message, such
        // as "discover_call peer_out" for from [a,"discover_call"]; any other reason produces an
        // empty message.
        String message = "";
        if (body.optString("reason").equals("peer_out")) {
            JSONArray array = header.getJSONArray("from");
            String proxyValue = array.length() > 1 ? array.getString(1) : null;
            if (TextUtils.isEmpty(proxyValue)) {
                AppLog.e("[ALOWEB]", "<WebSocketChatSession> onParseNotifyError() invalid proxy header: " + header.toString());
            }
            message = proxyValue + " peer_out";
        }
        handleChannelError(message);
    }

    private void onParsePeerSdp(JSONObject header, JSONObject body) throws JSONException {
        JSONArray array = header.getJSONArray("from");
        // Peer packets carry the call id as the third "from" entry. It is checked only for being
        // non-empty and is never compared with the room's call id.
        String callIdValue = array.length() > 2 ? array.getString(2) : null;
        if (TextUtils.isEmpty(callIdValue)) {
            handleChannelError("<WebSocketChatSession> onParsePeerSdp() invalid proxy header: " + header.toString());
            return;
        }

        if (RtcChatArguments.isDebugEnabled()) {
            AppLog.d("[ALOWEB]", "<WebSocketChatSession> onParsePeerSdp() call id(cid): " + callIdValue);
        }

        // For example, body type "offer" gives SessionDescription.Type.OFFER through
        // fromCanonicalForm.
        notifyOnRemoteDescription(
                this,
                new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(body.getString("type")),
                        body.getString("sdp")));
    }

    private void onParsePeerCandidate(JSONObject header, JSONObject body) throws JSONException {
        JSONArray array = header.getJSONArray("from");
        String callIdValue = array.length() > 2 ? array.getString(2) : null;
        if (TextUtils.isEmpty(callIdValue)) {
            handleChannelError("<WebSocketChatSession> onParsePeerCandidate() invalid proxy header: " + header.toString());
            return;
        }

        if (RtcChatArguments.isDebugEnabled()) {
            AppLog.d("[ALOWEB]", "<WebSocketChatSession> onParsePeerCandidate() call id(cid): " + callIdValue);
        }

        // "sdpMLineIndex" must be an integer; getInt throws if it is absent or cannot be
        // converted.
        notifyOnRemoteIceCandidate(
                this,
                new IceCandidate(
                        body.getString("sdpMid"),
                        body.getInt("sdpMLineIndex"),
                        body.getString("candidate")));
    }

    private void onParsePeerBye(JSONObject header) throws JSONException {
        JSONArray array = header.getJSONArray("from");
        String cid = array.length() > 2 ? array.getString(2) : null;
        if (TextUtils.isEmpty(cid)) {
            handleChannelError("<WebSocketChatSession> onParsePeerBye() invalid proxy header: " + header.toString());
            return;
        }

        AppLog.d("[ALOWEB]", "<WebSocketChatSession> onParsePeerBye() call id(cid): " + cid);
        // Set before onWebSocketClose, so a disconnect that follows skips sending bye back.
        mGotBye = true;
        onWebSocketClose();
    }

    private void onParsePeerMessage(JSONObject header, JSONObject body) throws JSONException {
        JSONArray array = header.getJSONArray("from");
        String cid = array.length() > 2 ? array.getString(2) : null;
        if (TextUtils.isEmpty(cid)) {
            handleChannelError("<WebSocketChatSession> onParsePeerMessage() invalid proxy header: " + header.toString());
            return;
        }

        // The body is forwarded unchanged and may be null when the packet had no second element.
        notifyOnPeerMessage(this, body);
    }

    // -----------------------------------------------------------------------------------------------

    public void addRtcSignalEventsListener(RtcSignalEvents events) {
        // The list has no duplicate check. Each add registers one more delivery of every signal
        // event.
        mRtcSignalEvents.add(events);
    }

    public void removeRtcSignalEventsListener(RtcSignalEvents events) {
        mRtcSignalEvents.remove(events);
    }

    public void addRtcConnectionEventsListener(RtcConnectionEvents events) {
        mRtcConnectionEvents.add(events);
    }

    public void removeRtcConnectionEventsListener(RtcConnectionEvents events) {
        mRtcConnectionEvents.remove(events);
    }

    public void addSessionConnectionEventsListener(SessionConnectionEvents events) {
        // The set ignores a listener that is already present.
        mSessionConnectionEvents.add(events);
    }

    public void removeSessionConnectionEventsListener(SessionConnectionEvents events) {
        mSessionConnectionEvents.remove(events);
    }

    /**
     * Delegates to the peer channel, with this session as the source of the stats events.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        mRtcPeerChannel.enableStatsEvents(this, enable, periodMs);
    }

    @Override
    public void getStats() {
        mRtcPeerChannel.getStats(this);
    }

    @Override
    public void onError(String message) {
        // Errors reported through the session go to the peer channel's chat error handling, not to
        // the signal listeners.
        mRtcPeerChannel.handleChatError(this, message);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        notifyOnIceCandidate(candidate);
    }

    @Override
    public void onIceConnected() {
        notifyOnIceConnected();
    }

    @Override
    public void onIceDisconnected() {
        notifyOnIceDisconnected();
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        notifyOnLocalDescription(sdp);
    }

    @Override
    public void onPeerConnectionError(String message) {
        notifyOnPeerConnectionError(message);
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
        notifyOnPeerConnectionStatsReady(reports);
    }

    private void notifyOnIceCandidate(IceCandidate candidate) {
        // Each notify helper walks a copy-on-write snapshot, so a listener removed during delivery
        // still receives the event in progress.
        for (RtcConnectionEvents event : mRtcConnectionEvents) {
            event.onIceCandidate(this, candidate);
        }
    }

    private void notifyOnIceConnected() {
        for (RtcConnectionEvents event : mRtcConnectionEvents) {
            event.onIceConnected(this);
        }
    }

    private void notifyOnIceDisconnected() {
        for (RtcConnectionEvents event : mRtcConnectionEvents) {
            event.onIceDisconnected(this);
        }
    }

    private void notifyOnLocalDescription(SessionDescription sdp) {
        for (RtcConnectionEvents event : mRtcConnectionEvents) {
            event.onLocalDescription(this, sdp);
        }
    }

    private void notifyOnPeerConnectionError(String message) {
        for (RtcConnectionEvents event : mRtcConnectionEvents) {
            event.onPeerConnectionError(this, message);
        }
    }

    private void notifyOnPeerConnectionStatsReady(StatsReport[] reports) {
        for (RtcConnectionEvents event : mRtcConnectionEvents) {
            event.onPeerConnectionStatsReady(this, reports);
        }
    }

    private void notifyOnChannelOpen() {
        for (RtcSignalEvents event : mRtcSignalEvents) {
            event.onChannelOpen();
        }
    }

    private void notifyOnRemoteDescription(ChatSession session, SessionDescription sdp) {
        for (RtcSignalEvents event : mRtcSignalEvents) {
            event.onRemoteDescription(session, sdp);
        }
    }

    private void notifyOnRemoteIceCandidate(ChatSession session, IceCandidate candidate) {
        for (RtcSignalEvents event : mRtcSignalEvents) {
            event.onRemoteIceCandidate(session, candidate);
        }
    }

    private void notifyOnChannelClose(ChatSession session) {
        for (RtcSignalEvents event : mRtcSignalEvents) {
            event.onChannelClose(session);
        }
    }

    private void notifyOnChannelError(ChatSession session, String description) {
        for (RtcSignalEvents event : mRtcSignalEvents) {
            event.onChannelError(session, description);
        }
    }

    private void notifyOnRoomConnected(ChatSession session, Room room) {
        for (RtcSignalEvents event : mRtcSignalEvents) {
            event.onRoomConnected(session, room);
        }
    }

    private void notifyOnSuccessResponse(ChatSession session, String command, JSONObject packet) {
        // Iterates the caller-supplied set, so safe removal during delivery depends on that set's
        // own type.
        for (RtcClientSessionEvents event : mRtcClientSessionEvents) {
            event.onSuccessResponse(session, command, packet);
        }
    }

    private void notifyOnFailResponse(ChatSession session, String command, JSONObject packet) {
        for (RtcClientSessionEvents event : mRtcClientSessionEvents) {
            event.onFailResponse(session, command, packet);
        }
    }

    private void notifyOnNotifyRejected(ChatSession session, String type, JSONObject packet) {
        for (RtcClientSessionEvents event : mRtcClientSessionEvents) {
            event.onNotifyRejected(session, type, packet);
        }
    }

    private void notifyOnChatObsoleted(ChatSession session, JSONObject packet) {
        for (RtcClientSessionEvents event : mRtcClientSessionEvents) {
            event.onChatObsoleted(session, packet);
        }
    }

    private void notifyOnPeerMessage(ChatSession session, JSONObject packet) {
        for (RtcClientSessionEvents event : mRtcClientSessionEvents) {
            event.onPeerMessage(session, packet);
        }
    }

    private void notifyOnOpenSession() {
        for (SessionConnectionEvents event : mSessionConnectionEvents) {
            event.onOpenSession(this);
        }
    }

    private void notifyOnCloseSession() {
        for (SessionConnectionEvents event : mSessionConnectionEvents) {
            event.onCloseSession(this);
        }
    }

    /**
     * Only this class reads or writes the connection state.
     */
    private enum ConnectionState {NEW, CONNECTED, CLOSED, ERROR}

    /**
     * onOpenSession fires in connect after the socket connect call returns without an exception,
     * and onCloseSession fires last in every runClose, after the chat state has been reset.
     */
    public interface SessionConnectionEvents {
        void onOpenSession(WebSocketChatSession session);
        void onCloseSession(WebSocketChatSession session);
    }
}
