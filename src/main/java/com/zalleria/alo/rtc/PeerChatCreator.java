/*
 * Owns the peer-connection work for chat sessions. It creates offers and answers, applies local
 * and remote descriptions and ICE candidates, requests stats and handles errors. It tears sessions
 * down one at a time or all at once for an RtcChatContext, and exposes the self channel and the
 * SDP and peer-connection route adapters.
 */
package com.zalleria.alo.rtc;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface PeerChatCreator {

    boolean isVideoEnabled();

    boolean isAudioEnabled();

    RtcPeerChannel getSelfChat();

    SdpRouteAdapter getSdpRouteAdapter();

    PcRouteAdapter getPcRouteAdapter();

    void createOfferSdp(ChatSession session);

    void setLocalSdpSuccess(ChatSession session, SessionDescription sdp);

    void createAnswerSdp(ChatSession session);

    void getStats(ChatSession session);

    void setRemoteDescription(ChatSession session, SessionDescription sdp);

    void addRemoteIceCandidate(ChatSession session, IceCandidate iceCandidate);

    void addLocalIceCandidate(ChatSession session, IceCandidate iceCandidate);

    void closeSelfChat();

    void closeChatSession(RtcChatContext context, ChatSession session);

    void destroyChatSession(RtcChatContext context, ChatSession session);

    void destroyChatSessions(RtcChatContext context);

    void bindChat(RtcChatContext context, RtcPeerChannel channel, ChatSession session,
                  EglBase.Context eglBaseContext);

    void handleChatError(ChatSession session, String errorMessage);

    /**
     * Completion hook for creating a chat; RtcChatContext extends it.
     */
    interface CreateChatCallback {
        void onCreateChatComplete(ChatSession session);
    }
}
