/*
 * Frame worker that also reports its video format and orientation.
 */
package com.zalleria.alo.rtc;

import org.webrtc.FrameWorker;
import org.webrtc.RtcVideoFormat;

public interface RtcFrameWorker extends FrameWorker {
    RtcVideoFormat getVideoFormat();

    int getOrientation();
}
