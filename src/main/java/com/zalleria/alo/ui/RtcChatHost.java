/*
 * Controls a chat's lifecycle, video and audio for a bound RtcChatSink.
 */
package com.zalleria.alo.ui;

import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.rtc.ChatSession;

public interface RtcChatHost {

    void setChatSink(RtcChatSink sink);

    void startChat(ChatSpec spec);

    void finishChat();

    void assertChat(ChatSession session);

    void startVideo();

    void stopVideo();

    void closeChat(ChatSession session, boolean retry);

    void finishChat(ChatSession session, boolean retry);

    void disposeRtcView();

    void enableAudio(boolean on);

    boolean isAudioEnabled();

}
