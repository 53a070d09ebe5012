/*
 * Event holding one ChatSession that can be read only within this package.
 */
package com.zalleria.alo.ui.event;

import com.zalleria.alo.rtc.ChatSession;

public class ChatObsoletedEvent {
	ChatSession mSession;
	public ChatObsoletedEvent(ChatSession session) {
		mSession = session;
	}
}
