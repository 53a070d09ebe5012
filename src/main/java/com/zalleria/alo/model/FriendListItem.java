/*
 * Wraps a FriendModel with a type string that also serves as its category, so Categorizable-based
 * code groups items by that type.
 */
package com.zalleria.alo.model;

import com.zalleria.alo.ui.adapter.Categorizable;

public class FriendListItem implements Categorizable {

	private FriendModel mFriend;
	private String mType;

	public FriendListItem(FriendModel friend, String type) {
		mFriend = friend;
		mType = type;
	}

	public FriendModel getFriend() {
		return mFriend;
	}

	public String getType() {
		return mType;
	}

	@Override
	public String getCategory() {
		return mType;
	}
}
