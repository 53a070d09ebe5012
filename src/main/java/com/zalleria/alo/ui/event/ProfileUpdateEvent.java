/*
 * Event carrying one integer status code taken from the constants below.
 */
package com.zalleria.alo.ui.event;

public class ProfileUpdateEvent {
	
	/**
	 * Upload failure is the only negative code, and the constructor does not check the range.
	 */
	public static final int EVENT_UPLOAD_FAIL = -1;
	public static final int EVENT_UPDATE = 1;
	public static final int EVENT_UPLOAD_START = 2;
	public static final int EVENT_UPLOAD_FINISHED = 3;
	
	int mEvent;
	
	public ProfileUpdateEvent(int event) {
		mEvent = event;
	}
	
	public int getEvent() {
		return mEvent;
	}
	
	
}
