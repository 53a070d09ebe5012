/*
 * Declares one peer-to-peer chat session. It sends offers, answers and local ICE candidates,
 * receives peer-connection callbacks such as descriptions, candidates, ICE state, stats and
 * errors, and is driven through connect, disconnect and close. It also exposes its Room and gets
 * and sets its RtcPeerChannel.
 */
package com.zalleria.alo.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface ChatSession {

    interface StatsEvent {
        void onChatStatsReady(ChatSession session, StatsReport[] report);
    }

    /**
     * Carries the options handed to connect; RtcConnection extends it with a server and a
     * credential.
     */
    static class Connection {
        public final boolean mLoopback;

        public Connection(boolean loopback) {
            mLoopback = loopback;
        }
    }

    String getSessionId();

    void onPeerConnectionStatsReady(StatsReport[] reports);

    void onLocalDescription(SessionDescription sdp);

    void onError(String description);

    void onPeerConnectionError(String description);

    void onIceCandidate(IceCandidate candidate);

    void onIceDisconnected();

    void onIceConnected();

    void sendLocalIceCandidate();

    void connect(Connection connection);

    void close();

    void disconnect();

    Room getRoom();

    RtcPeerChannel getPeerChannel();

    void setPeerChannel(RtcPeerChannel peerChannel);

    void sendOfferSdp(final SessionDescription sdp);

    void sendAnswerSdp(final SessionDescription sdp);

    /**
     * Overloads the no-argument sendLocalIceCandidate above, taking the candidate to send
     * directly.
     */
    void sendLocalIceCandidate(final IceCandidate candidate);

    void getStats();

    void setSdpSuccess();

}
