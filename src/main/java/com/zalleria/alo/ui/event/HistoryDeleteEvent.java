/*
 * Event carrying one string id, which getTid returns.
 */
package com.zalleria.alo.ui.event;

public class HistoryDeleteEvent {
	String mTid;
	public HistoryDeleteEvent(String tid) {
		mTid = tid;
	}
	
	public String getTid() {
		return mTid;
	}
}
