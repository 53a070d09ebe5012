/*
 * Factory for a ChatSession bound to a set of session-event observers and a LooperExecutor.
 */
package com.zalleria.alo.rtc;

import java.util.Set;

import org.appspot.apprtc.util.LooperExecutor;

public interface ChatSessionCreator {

    ChatSession createChatSession(Set<RtcClientSessionEvents> observers,
                                  LooperExecutor executor);

}
