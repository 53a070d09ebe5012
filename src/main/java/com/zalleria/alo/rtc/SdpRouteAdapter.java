/*
 * Receives results of SDP creation and application from the channel's observer, each tagged with
 * its chat session.
 */
package com.zalleria.alo.rtc;

import org.webrtc.SessionDescription;

public interface SdpRouteAdapter {

    void onCreateSuccess(ChatSession session, SessionDescription sdp);
    void onSetSuccess(ChatSession session);
    void onCreateFailure(ChatSession session, String error);
    void onSetFailure(ChatSession session, String error);
}
