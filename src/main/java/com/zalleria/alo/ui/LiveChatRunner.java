/*
 * Coordinates one random live chat across the pager children. It starts and quits chats through
 * the RtcChatSink, tracks which child owns each WebRTC session, and relays lifecycle events to the
 * current child. WebRTC callbacks enter through the add methods, which post messages to a
 * main-looper Handler, so the matching on methods run on the main thread in arrival order.
 * mRunning and mCurrentClient are set by newChat and cleared by quitChat, and the start, connect
 * and sticker handlers do nothing without a current client. It also fans audio and pen settings
 * out to every pager child and forwards paging and skip-view requests to the root pager.
 */
package com.zalleria.alo.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.apps.SkipViewFragment;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcRoom;
import com.zalleria.alo.ui.event.QuitRandomChatEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.NetworkConnectionChecker;

import java.util.LinkedHashMap;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

public final class LiveChatRunner
{
    private static final int MSG_WEBRTC_CHAT_START = 4;
    private static final int MSG_WEBRTC_SESSION_CONNECTED = 5;
    private static final int MSG_WEBRTC_CHAT_CONNECTED = 6;
    private static final int MSG_WEBRTC_CHAT_FINISH = 7;
    private static final int MSG_STICKER_LAYOUT_CHANGE = 9;
    static final int PAGER_CHILD_INDEX0 = 0;
    static final int PAGER_CHILD_INDEX1 = 1;
    /**
     * Bound to the main looper, so handlers run on the main thread no matter which thread calls
     * the add methods.
     */
    private Handler mHandler;
    private LiveChatClient mCurrentClient;

    private LiveChatPagerRootChild mPagerRoot;
    private RtcChatSink mSink;
    private NetworkConnectionChecker mNetworkConnectionChecker;

    /**
     * Maps each started session to the client that was current when it started; insertion order
     * decides the order in which quitChat finishes them.
     */
    private LinkedHashMap<ChatSession, LiveChatClient> mCurrentSessions =
            new LinkedHashMap<ChatSession, LiveChatClient>();

    private LiveChatPagerChild[] mPagerChildArray;
    private boolean mRunning;
    /**
     * Starts true; the root pager's listener overwrites it on every scroll state change.
     */
    private boolean mRootPagerIdleState = true;
    /**
     * Written synchronously by addStickerLayoutChangeEvent, so it reflects the newest value before
     * the posted event is handled.
     */
    private boolean mStickerLayoutVisible;

    public LiveChatRunner(LiveChatPagerRootChild rootChild, RtcChatSink sink,
                          NetworkConnectionChecker checker) {
        mPagerRoot = rootChild;
        mSink = sink;
        mNetworkConnectionChecker = checker;
        setUpRunnerMessageHandler();
    }

    private void setUpRunnerMessageHandler()
    {
        mHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Unknown message codes fall through to the default Handler handling.
                switch (msg.what)
                {
                    case MSG_WEBRTC_CHAT_START:
                        onRtcStartEvent(((ChatSession) msg.obj));
                        break;

                    case MSG_WEBRTC_SESSION_CONNECTED:
                        onSessionConnectedEvent((ChatSession) msg.obj);
                        break;

                    case MSG_WEBRTC_CHAT_CONNECTED:
                        onRtcConnectedEvent((ChatSession) msg.obj);
                        break;

                    case MSG_WEBRTC_CHAT_FINISH:
                        onRtcFinishEvent((ChatSession) msg.obj);
                        break;

                    case MSG_STICKER_LAYOUT_CHANGE:
                        onStickerLayoutChangeEvent((Boolean) msg.obj);
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    void newChat(LiveChatClient requester)
    {
        if (requester == null) {
            // A null requester fails fast, since connection events would have no receiver.
            throw new NullPointerException(
                    "Live chat must have live chat client instance to " +
                            "receive WebRTC connection event");
        }

        // Without network the call returns quietly, leaving mRunning and mCurrentClient unchanged.
        if (!mNetworkConnectionChecker.isConnectedNow()) {
            AppLog.e("[ALO]", "Network is not available now. check out mobile network states.");
            return;
        }

        RandomChatSpec spec = null;
        // The spec is built from the shared chat service; an invalid spec throws instead of
        // starting a chat.
        if ((spec = RandomChatSpec.newSpec((ChatSoftService) SoftFactory.get().getChatService()))
                .isValid())
        {
            AppLog.d("[ALORTC]",
                    "<RtcLifeCycle> onNewChatEvent() client: " + requester.getId());

            // State is set before the sink starts the chat, so events the sink triggers find
            // mCurrentClient already set.
            mRunning = true;
            mCurrentClient = requester;
            requester.onNewChat();
            mSink.startChat(spec);

        } else
        {
            throw new IllegalArgumentException("Invalid discover call parameters.");
        }
    }

    void hangUpChat(LiveChatClient requester, ChatSession session)
    {
        if (requester == null) {
            throw new NullPointerException(
                    "Live chat must have client instance to receive WebRTC connection event");
        }

        // The requester is always told, even about a session this runner never tracked.
        boolean removed = requester.onHangUpChat(session);

        AppLog.d(
                "[ALORTC]",
                "<RtcLifeCycle> onHangUpChatEvent() client: " + requester.getId() + " removed: " +
                        removed + " mCurrentClient: " + mCurrentClient);

        // Only sessions registered in onRtcStartEvent are finished through the sink; their map
        // entries are removed later by onRtcFinishEvent.
        if (mCurrentSessions.containsKey(session)) {
            mSink.finishChat(session, false);
        }
    }

    void quitChat() {
        // Does nothing when no client is current, for example after an earlier quit.
        if (mCurrentClient != null) {
            quitChat(mCurrentClient);
        }
    }

    void quitChat(LiveChatClient requester)
    {
        // Guarded by mRunning, so a second quit does nothing. The flags are cleared first so that
        // nextChatEnabled and the sticker handler treat the chat as over.
        if(mRunning) {
            mRunning = false;
            mCurrentClient = null;
            setRootPagingEnabled(false);
            ChatSession currentSession = requester.getSession();
            requester.onQuitChat(currentSession);
            // Asks the sink to finish every tracked session but leaves the map unchanged; entries
            // are removed only in onRtcFinishEvent.
            for (ChatSession session : mCurrentSessions.keySet())
            {
                AppLog.d("[ALORTC]",
                        "<RtcLifeCycle> onQuitChatEvent() finish session-id: " +
                                (session != null ? session.getSessionId() : "null"));
                mSink.finishChat(session, false);
            }
            // Posted once per effective quit, after all tracked sessions have been asked to
            // finish.
            RxEventFactory.get().post(new QuitRandomChatEvent());
        }
    }

    void addRtcStartEvent(ChatSession session)
    {
        // Each add method only enqueues; the state change happens in the matching on method on the
        // main thread.
        mHandler.obtainMessage(MSG_WEBRTC_CHAT_START, session).sendToTarget();
    }

    void onRtcStartEvent(ChatSession session)
    {
        AppLog.d(
                "[ALORTC]",
                "<RtcLifeCycle> onRtcStart() session-id: " + session.getSessionId());

        // A start arriving with no current client is dropped and never tracked, so its later
        // finish event finds no owner.
        if (mCurrentClient != null) {
            mCurrentSessions.put(session, mCurrentClient);
            mCurrentClient.onRtcStart(session);
        }
    }

    void addSessionConnectedEvent(ChatSession session)
    {
        mHandler.obtainMessage(MSG_WEBRTC_SESSION_CONNECTED, session).sendToTarget();
    }

    void onSessionConnectedEvent(ChatSession session)
    {
        AppLog.d("[ALORTC]",
                "<RtcLifeCycle> onSessionConnected() session-id: " + session.getSessionId());
        if (mCurrentClient != null) {
            mCurrentClient.onSessionConnected(session);
        }
    }

    void addRtcConnectedEvent(ChatSession session)
    {
        AppLog.d("[ALORTC]", "<RtcLifeCycle> addRtcConnectedEvent()");
        mHandler.obtainMessage(MSG_WEBRTC_CHAT_CONNECTED, session).sendToTarget();

    }

    void onRtcConnectedEvent(ChatSession session)
    {
        AppLog.d("[ALORTC]",
                "<RtcLifeCycle> onRtcConnected() session-id: " + session.getSessionId());

        if (mCurrentClient != null) {
            mCurrentClient.onRtcConnected(session);
        }
    }

    void addRtcFinishEvent(ChatSession session)
    {
        mHandler.obtainMessage(MSG_WEBRTC_CHAT_FINISH, session).sendToTarget();
    }

    void onRtcFinishEvent(ChatSession session)
    {
        AppLog.d("[ALORTC]",
                 "<RtcLifeCycle> onRtcFinishEvent() session-id: " + session.getSessionId());

        boolean alive = false;
        // The session is removed whether or not a chat is running, so a repeated finish for it
        // finds no client.
        LiveChatClient client = mCurrentSessions.remove(session);
        if (client != null)
        {
            AppLog.d("[ALORTC]",
                    "<RtcLifeCycle> onRtcFinishEvent() removing session-id: " +
                            session.getSessionId());

            alive = client.onRtcFinish(session);
            // Advances to the next pager child only while running, when onRtcFinish returned true
            // and the client then reports itself not alive.
            if (isRunning() && alive && !client.isAlive())
            {
                nextRootPagerChild();
            }
        }


        AppLog.d("[ALORTC]", "<RtcLifeCycle> onRtcFinishEvent() session count: " + mCurrentSessions
                .size());
    }

    boolean nextChatEnabled()
    {
        // False when no chat is running or no client is current.
        return (isRunning() && mCurrentClient != null) && mCurrentClient.nextChatEnabled();
    }

    boolean isZoomed()
    {
        // Returns false with no current client, and isHoldingDrawer does the same; the root pager
        // then treats the view as not zoomed.
        return mCurrentClient != null && mCurrentClient.isZoomed();
    }

    boolean isHoldingDrawer()
    {
        return mCurrentClient != null && mCurrentClient.isHoldingDrawer();
    }

    boolean isStickerLayoutVisible()
    {
        return mStickerLayoutVisible;
    }

    void addStickerLayoutChangeEvent(boolean visible)
    {
        mStickerLayoutVisible = visible;
        // The boolean is boxed into msg.obj and unboxed again in handleMessage.
        mHandler.obtainMessage(MSG_STICKER_LAYOUT_CHANGE, visible).sendToTarget();
    }

    private void onStickerLayoutChangeEvent(boolean visible)
    {
        // Ignored unless a chat is running with a current client.
        if(isRunning() && mCurrentClient != null) {
           mCurrentClient.onStickerLayoutChange(visible);
        }
    }

    public EglBase.Context getEglContext()
    {
        return mSink.getEglContext();
    }

    public RendererCommon.ScalingType getScalingType()
    {
        return mSink.getScalingType();
    }

    public boolean isRunning() { return mRunning; }

    public void setUpPagerChildArray(LiveChatPagerChild[] pagerChildArray) {
        mPagerChildArray = pagerChildArray;
    }

    public void clearPagerChildArray() {
        mPagerChildArray = null;
    }

    public boolean isAudioEnabled() {
        return mSink.isAudioEnabled();
    }

    public void enableAudio(boolean enable) {
        mSink.enableAudio(enable);
        // Mirrors the new audio state into every child after updating the sink.
        setAudioCheck(enable);
    }

    private void setAudioCheck(boolean check) {
        // Needs the child array set by setUpPagerChildArray and not yet cleared; the pen setters
        // below share this precondition.
        for(LiveChatPagerChild child : mPagerChildArray) {
            child.setAudioCheck(check);
        }
    }

    public void setRootPagingEnabled(boolean enable) {
        AppLog.d(LiveChatRunner.class.getSimpleName(), "setRootPagingEnabled(): " + enable);
        // Writes the root pager's gate directly, without the delayed check used after a
        // connection.
        mPagerRoot.setPagingEnabled(enable);
    }

    public void nextRootPagerChild() {
        // Starts an animated move to the second page; the root listener swaps the children back
        // once the pager is idle.
        mPagerRoot.nextPagerChild();
    }

    public void showSkipView(RtcRoom roomInfo) {
        mPagerRoot.showSkipView(roomInfo);
    }

    public void hideSkipView() {
        mPagerRoot.hideSkipView();
    }

    public void setSkipViewListener(SkipViewFragment.SkipViewListener skipViewListener) {
        mPagerRoot.setSkipViewListener(skipViewListener);
    }

    void syncChat(LiveChatClient prevClient, LiveChatClient currentClient) {
        // Does nothing if either side is null; otherwise the current client takes over state from
        // the previous one.
        if (prevClient != null && currentClient != null) {
            currentClient.onSyncChat(prevClient);
        }
    }

    public void setRootPagerIdleState(boolean rootPagerIdleState)
    {
        mRootPagerIdleState = rootPagerIdleState;
    }

    public void setLocalPenSize(int size)
    {
        for (LiveChatPagerChild child : mPagerChildArray)
        {
            child.setLocalPenSize(size);
        }
    }

    public void setLocalPenAlpha(int alpha)
    {
        for (LiveChatPagerChild child : mPagerChildArray)
        {
            child.setLocalPenAlpha(alpha);
        }
    }

    public void setLocalPenColor(int color)
    {
        for (LiveChatPagerChild child : mPagerChildArray)
        {
            child.setLocalPenColor(color);
        }
    }

    public boolean isRootPagerIdleState()
    {
        return mRootPagerIdleState;
    }
}
