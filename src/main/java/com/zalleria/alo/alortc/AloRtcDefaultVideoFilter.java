/*
 * Filter that hands each incoming frame's raw and RGBA buffers to its native video object.
 */
package com.zalleria.alo.alortc;

import android.os.Build;

import org.webrtc.RtcVideoFrame;

/**
 * Default video filter which passes video frame data to the native side.
 */
public class AloRtcDefaultVideoFilter extends AloRtcVideoFilter {
	@Override
    public void onVideoFrame(RtcVideoFrame frame) {
        // Null frames, and frames that arrive before setAloRtcVideoFormat, are dropped. Before
        // Lollipop, the frame's byte accessors replace data() and rgba().
        if (mVideoFormat != null && frame != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				nativeOnVideoFrame(mAloRtcNativeVideo, frame.getByteData(), frame.getRgbaData());
			} else {
				nativeOnVideoFrame(mAloRtcNativeVideo, frame.data(), frame.rgba());
			}
        }
    }

	@Override
	public void free() {
		super.free();
	}
}
