/*
 * Holds per-room call data: a caller flag, the ICE server list, and a call id whose accessors lock
 * on the Room instance.
 */
package com.zalleria.alo.rtc;

import java.util.List;

import org.webrtc.PeerConnection;

public abstract class Room {
    public boolean isCaller = false;
    public List<PeerConnection.IceServer> mIceServers;
    private String mCid;

    public synchronized void setCallId(String id) {
        mCid = id;
    }

    public synchronized String getCallId() {
        return mCid;
    }
}
