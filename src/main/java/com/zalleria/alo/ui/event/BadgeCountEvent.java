/*
 * Event pairing a tab slot index with a badge count, both fixed at construction.
 */
package com.zalleria.alo.ui.event;

public class BadgeCountEvent {
	public static final int INDEX_FRIEND = 0;
	public static final int INDEX_HISTORY = 1;
	public static final int INDEX_DISCOVER = 2;
	public static final int INDEX_SETTING = 3;
	
	/**
	 * This is meant to be one of the INDEX_ constants, but the constructor accepts any int.
	 */
	private int mIndex;
	private int mCount;
	public BadgeCountEvent(int index, int count) {
		mIndex = index;
		mCount = count;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public int getCount() {
		return mCount;
	}
}
