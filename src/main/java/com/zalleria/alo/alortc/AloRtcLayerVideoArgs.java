/*
 * Argument object adding brightness and contrast to the size and rotation of AloRtcVideoArgs.
 */
package com.zalleria.alo.alortc;

import org.webrtc.RtcVideoFormat;

public class AloRtcLayerVideoArgs extends AloRtcVideoArgs {
	public float brightness;
	public float contrast;

	/**
	 * The three reserve values are accepted but stored nowhere.
	 */
	public AloRtcLayerVideoArgs(int width, int height, int degree, float brightness, float contrast, int reserve1, int reserve2, int reserve3) {
		super(width, height, degree);
		this.brightness = brightness;
		this.contrast = contrast;
	}

	public AloRtcLayerVideoArgs(RtcVideoFormat format, float brightness, float contrast) {
		super(format);
		this.brightness = brightness;
		this.contrast = contrast;
	}
}
