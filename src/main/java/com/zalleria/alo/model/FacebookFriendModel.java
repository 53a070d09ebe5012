/*
 * Plain holder pairing a user uid with a Facebook ID, a display name and a hide flag, all set in
 * the constructor and replaceable through setters.
 */
package com.zalleria.alo.model;

public class FacebookFriendModel {
	private String mUid;
	private String mFacebookID;
	private String mDisplayName;

	/**
	 * Only stored and returned; nothing in this class acts on it.
	 */
	private boolean isHide;

	public FacebookFriendModel(String uid, String id, String name, boolean hide) {
		this.mUid = uid;
		this.mFacebookID = id;
		this.mDisplayName = name;
		this.isHide = hide;
	}

	public String getUid() {
		return mUid;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getFacebookID() {
		return mFacebookID;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public void setFacebookID(String id) {
		mFacebookID = id;
	}

	public boolean isHide() {
		return isHide;
	}

	public void setHide(boolean hide) {
		this.isHide = hide;
	}

}
