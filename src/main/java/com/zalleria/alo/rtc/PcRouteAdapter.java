/*
 * Receives peer-connection callbacks, each tagged with the ChatSession it belongs to, so one
 * adapter can route signaling, ICE, stream, data-channel and renegotiation events for several
 * sessions.
 */
package com.zalleria.alo.rtc;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public interface PcRouteAdapter {

    void onSignalingChange(ChatSession session, PeerConnection.SignalingState newState);

    void onIceConnectionChange(ChatSession session, PeerConnection.IceConnectionState newState);

    void onIceConnectionReceivingChange(ChatSession session, boolean receiving);

    void onIceGatheringChange(ChatSession session, PeerConnection.IceGatheringState newState);

    void onIceCandidate(ChatSession session, IceCandidate candidate);

    /**
     * Unlike every other method here, this one takes no ChatSession, so the removed candidates are
     * not tied to a session by this signature.
     */
    void onIceCandidatesRemoved(final IceCandidate[] candidates);

    void onAddStream(ChatSession session, MediaStream stream);

    void onRemoveStream(ChatSession session, MediaStream stream);

    void onDataChannel(ChatSession session, DataChannel channel);

    void onRenegotiationNeeded(ChatSession session);
}
