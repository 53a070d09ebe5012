/*
 * Provides the RTC and EGL contexts a chat screen renders with, and receives callbacks as a
 * ChatSession moves from connection through to finish. It also exposes chat and video controls.
 * ReadyChatPagerChild reads getRtcContext, getEglContext and getScalingType to build its local
 * preview.
 */
package com.zalleria.alo.ui;

import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcChatContext;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

public interface RtcChatSink {

    RtcChatContext getRtcContext();

    EglBase.Context getEglContext();

    void bindChat(RtcChatContext context, ChatSession chat);

    void onTargetChatSuccess(ChatSession targetChat, JSONObject object);

    void onRtcConnected(ChatSession selfChatConnected);

    void onRtcStart(ChatSession selfChatStarted);

    void onSessionConnected(ChatSession selfChatStarted);

    void onAssertChat(ChatSession chat);

    void onRtcFinish(ChatSession chatSession);

    void enableAudio(boolean on);

    boolean isAudioEnabled();

    //////////////////////////////////////////////////////////////////

    void startChat(ChatSpec chatSpec);

    void finishChat();

    void startVideo();

    void finishChat(ChatSession session, boolean retry);

    void stopVideo();

    void disposeRtcView();

    RendererCommon.ScalingType getScalingType();
}
