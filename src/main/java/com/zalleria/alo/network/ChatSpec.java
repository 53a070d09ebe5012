/*
 * Classifies getType: random chat by exact match with 1, target chat by the 0x10 bit, so 18 (0x12)
 * counts as target chat and not as random chat.
 */
package com.zalleria.alo.network;

public abstract class ChatSpec {
	public static final int TYPE_RANDOM_CHAT = 1;			// 00000001
	public static final int TYPE_TARGET_CHAT = 0x10;	// 00010000
	public abstract int getType();
	public boolean isRandomChat() {
		return (getType() == TYPE_RANDOM_CHAT);
	}

	public boolean isTargetChat() {
		return (getType() & TYPE_TARGET_CHAT) == TYPE_TARGET_CHAT;
	}
}
