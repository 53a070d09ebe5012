/*
 * Gson model of one friend with uid, display name, and like and dislike counts. State and
 * timestamp carry no annotation and are set in code; FriendsListApiResponse sets the state from
 * the list each entry arrived in.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FriendModel {

	/**
	 * Relation states stored in mState; a model parsed from JSON starts at 0, which is
	 * STATE_NORMAL.
	 */
	public static final int STATE_ERROR = -1;
	public static final int STATE_NORMAL = 0;
	public static final int STATE_HIDE = 1;
	public static final int STATE_BLOCK = 2;
	public static final int STATE_REQUEST = 3;
	public static final int STATE_REQUEST_SENT = 4;
	public static final int STATE_FACEBOOK_FRIEND = 5;

	@Expose
	@SerializedName("uid")
	private String mUid;
	@Expose
	@SerializedName("name_display")
	private String mDisplayName;
	@Expose
	@SerializedName("like")
	private int mLike;
	@Expose
	@SerializedName("dislike")
	private int mDislike;

	private int mState;
	private long mTimestamp;

	/**
	 * No-argument constructor, which Gson uses when it builds instances from JSON.
	 */
	public FriendModel() {
	}

	public FriendModel(String uid, String displayName, int like, int dislike, int state) {
		this.mUid = uid;
		this.mDisplayName = displayName;
		this.mLike = like;
		this.mDislike = dislike;
		this.mState = state;
	}

	public String getUid() {
		return mUid;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public int getLike() {
		return mLike;
	}

	public int getDislike() {
		return mDislike;
	}

	public int getState() {
		return mState;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	public void setLike(int like) {
		mLike = like;
	}

	public void setDislike(int dislike) {
		mDislike = dislike;
	}

	public void setState(int state) {
		mState = state;
	}

	public void setTimestamp(long time) {
		mTimestamp = time;
	}
}
