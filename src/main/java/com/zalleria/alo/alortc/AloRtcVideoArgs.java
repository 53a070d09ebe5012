package com.zalleria.alo.alortc;

import org.webrtc.RtcVideoFormat;

/**
 * Plain filter arguments handed to native code through setVideoArgs: the frame size and the
 * rotation in degrees. The typed filters extend it with their own values.
 */
public class AloRtcVideoArgs {
	public int width;
	public int height;
	public int degree;

	public AloRtcVideoArgs(int width, int height, int degree) {
		this.width = width;
		this.height = height;
		this.degree = degree;
	}

	/**
	 * The format carries no rotation, so degree is 0.
	 */
	public AloRtcVideoArgs(RtcVideoFormat format) {
		this(format.width, format.height, 0);
	}
}
