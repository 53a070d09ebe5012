/*
 * Combines session creation and the create-chat callback with video capturer creation and a set of
 * RtcClientSessionEvents listeners.
 */
package com.zalleria.alo.rtc;

import java.util.Set;

public interface RtcChatContext
        extends ChatSessionCreator, PeerChatCreator.CreateChatCallback {

    RtcCapturer createVideoCapturer();

    Set<RtcClientSessionEvents> getRtcClientSessionEvents();

    boolean addRtcClientSessionEventsListener(RtcClientSessionEvents listener);

    boolean removeRtcClientSessionEventsListener(RtcClientSessionEvents listener);
}
