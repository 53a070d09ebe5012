/*
 * Bundles brightness, contrast, an RGB blend colour and a blend mode with the size and rotation
 * kept by AloRtcVideoArgs, in a form a filter's setVideoArgs accepts.
 */
package com.zalleria.alo.alortc;

import org.webrtc.RtcVideoFormat;

public class AloRtcBasicVideoArgs extends AloRtcVideoArgs {
	public float brightness;
	public float contrast;
	public short blend_value_r;
	public short blend_value_g;
	public short blend_value_b;
	public int blend_mode;

	public AloRtcBasicVideoArgs(int width, int height, int degree, float brightness, float contrast, int blend_value_r, int blend_value_g, int blend_value_b, int blend_mode) {
		super(width, height, degree);
		this.brightness = brightness;
		this.contrast = contrast;
		// The int components are narrowed to short, so values outside -32768..32767 wrap; for
		// example, 70000 becomes 4464. Values from 0 to 255 pass through intact.
		this.blend_value_r = (short)blend_value_r;
		this.blend_value_g = (short)blend_value_g;
		this.blend_value_b = (short)blend_value_b;
		this.blend_mode = blend_mode;
	}

	public AloRtcBasicVideoArgs(RtcVideoFormat format, float brightness, float contrast, int blend_value_r, int blend_value_g, int blend_value_b, int blend_mode) {
		super(format);
		this.brightness = brightness;
		this.contrast = contrast;
		this.blend_value_r = (short)blend_value_r;
		this.blend_value_g = (short)blend_value_g;
		this.blend_value_b = (short)blend_value_b;
		this.blend_mode = blend_mode;
	}
}
