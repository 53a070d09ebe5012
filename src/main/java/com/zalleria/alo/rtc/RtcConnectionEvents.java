/*
 * Peer-connection callbacks that name their ChatSession explicitly, so one listener can serve
 * several sessions: local SDP, ICE candidates, ICE connect and disconnect, stats and errors.
 */
package com.zalleria.alo.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface RtcConnectionEvents{
    void onLocalDescription(ChatSession session, final SessionDescription sdp);
    void onIceCandidate(ChatSession session, final IceCandidate candidate);
    void onIceDisconnected(ChatSession session);
    void onIceConnected(ChatSession session);
    void onPeerConnectionStatsReady(ChatSession session, final StatsReport[] reports);
    void onPeerConnectionError(ChatSession session, final String description);
}
