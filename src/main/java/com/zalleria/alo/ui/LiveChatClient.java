/*
 * Package-private contract for a live chat participant: it exposes an id and a session, receives
 * chat and RTC lifecycle events, and reports whether it is alive, zoomed or holding the drawer.
 */
package com.zalleria.alo.ui;

import com.zalleria.alo.rtc.ChatSession;

interface LiveChatClient {
    int getId();

    ChatSession getSession();

    void onNewChat();

    void onSyncChat(LiveChatClient child);

    void onStickerLayoutChange(boolean shown);

    void onRtcStart(ChatSession session);

    void onSessionConnected(ChatSession session);

    void onRtcConnected(ChatSession session);

    boolean onRtcFinish(ChatSession session);

    boolean nextChatEnabled();

    boolean onHangUpChat(ChatSession session);

    void onQuitChat(ChatSession session);

    boolean isAlive();

    boolean isHoldingDrawer();

    boolean isZoomed();
}
