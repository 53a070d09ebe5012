/*
 * Event carrying one int like value, which getLike returns.
 */
package com.zalleria.alo.ui.event;

public class TargetChatLikeUpdateEvent {

	int mLike;
	public TargetChatLikeUpdateEvent(int like) {
		mLike = like;
	}
	
	public int getLike() {
		return mLike;
	}
}
