package com.zalleria.alo.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Signaling callbacks that deliver room, SDP and ICE events tagged with their chat session.
 */
public interface RtcSignalEvents {
    /**
     * Signaling channel has been opened.
     */
    void onChannelOpen();

    /**
     * Successful opening room.
     */
    void onRoomConnected(ChatSession session, Room room);

    /**
     * Callback fired once remote SDP is received.
     */
    void onRemoteDescription(ChatSession session, final SessionDescription sdp);

    /**
     * Callback fired once remote Ice candidate is received.
     */
    void onRemoteIceCandidate(ChatSession session, final IceCandidate candidate);

    /**
     * Callback fired once channel is closed.
     */
    void onChannelClose(ChatSession session);

    /**
     * Callback fired once channel error happened.
     */
    void onChannelError(ChatSession session, final String description);
}
