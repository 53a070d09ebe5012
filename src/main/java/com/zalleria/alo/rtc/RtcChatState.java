/*
 * Keeps each chat session's state and a global state, which is the highest-priority state of any
 * session, together with the session holding it. update can only raise the global state; remove
 * recomputes it from the sessions left. The current state and session are read and written under
 * mCurrentStateLock.
 */
package com.zalleria.alo.rtc;

import com.zalleria.alo.util.AppLog;

import java.util.HashMap;
import java.util.Map;

public class RtcChatState {

    // Session states and the mask selecting their priority
    public static final int PRIORITY_MASK = 0x0f00;
    /**
     * Priority is state & 0x0f00: IDLE 0, CALLING and INCOMING both 0x0100, CONNECTING 0x0200,
     * CONNECTED 0x0300, so CONNECTED outranks CONNECTING, which outranks calling or incoming.
     */
    public static final int STATE_IDLE = 0x01;
    public static final int STATE_CONNECTING = 0x0201;
    public static final int STATE_CALLING = 0x0101;
    public static final int STATE_INCOMING = 0x0102;
    public static final int STATE_CONNECTED = 0x0301;
    private HashMap<ChatSession, Integer> mSessionStates = new HashMap<>();
    private ChatSession mCurrentSession;
    private int mCurrentState = STATE_IDLE;
    private final Object mCurrentStateLock = new Object();

    public RtcChatState() {
    }

    /**
     * Replaces the global state only on a strictly higher priority. From CALLING (0x0100), an
     * INCOMING update (0x0100) changes nothing, while CONNECTED (0x0300) takes over with this
     * session. Moving a session back down, e.g. to STATE_IDLE, never lowers the global state; only
     * remove does.
     */
    public void update(ChatSession session, int state) {
        if (session == null) {
            throw new NullPointerException("<RtcChatState> websocket session cannot be null for updating chat state.");
        }
        mSessionStates.put(session, state);
        synchronized (mCurrentStateLock) {
            if (getPriority(state) > getPriority(mCurrentState)) {
                mCurrentState = state;
                mCurrentSession = session;
            }
        }
        AppLog.d("[ALOWEB]", "<RtcChatState> update session state: " + toStateString(state) + ", global state: " + toStateString(mCurrentState));
    }

    /**
     * An unknown session returns with no change. Otherwise the remaining sessions are scanned; if
     * none is above priority 0, the global state resets to STATE_IDLE with a null session, and
     * among equal priorities the first in HashMap iteration order wins.
     */
    public void remove(ChatSession session) {
        Integer state = mSessionStates.remove(session);
        if (state == null) return;
        int max = STATE_IDLE;
        ChatSession maxSession = null;
        for (Map.Entry<ChatSession, Integer> sessionState : mSessionStates.entrySet()) {
            if (getPriority(sessionState.getValue()) > getPriority(max)) {
                max = sessionState.getValue();
                maxSession = sessionState.getKey();
            }
        }
        synchronized (mCurrentStateLock) {
            mCurrentState = max;
            mCurrentSession = maxSession;
        }
        AppLog.d("[ALOWEB]", "<RtcChatState> removed session state: " + toStateString(state) + ", global state: " + toStateString(mCurrentState));
    }

    public int getCurrentState() {
        synchronized (mCurrentStateLock) {
            return mCurrentState;
        }
    }

    public ChatSession getCurrentSession() {
        synchronized (mCurrentStateLock) {
            return mCurrentSession;
        }
    }

    public static int getPriority(int state) {
        return (state & PRIORITY_MASK);
    }

    static String toStateString(int state) {
        switch (state) {
            case STATE_CALLING:
                return "STATE_CALLING";
            case STATE_CONNECTED:
                return "STATE_CONNECTED";
            case STATE_CONNECTING:
                return "STATE_CONNECTING";
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_INCOMING:
                return "STATE_INCOMING";
            default:
                return "";
        }
    }
}
