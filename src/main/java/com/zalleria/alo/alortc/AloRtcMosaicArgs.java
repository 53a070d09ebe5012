/*
 * Argument object adding a mosaic cell size to the size and rotation held by AloRtcVideoArgs.
 */
package com.zalleria.alo.alortc;

import org.webrtc.RtcVideoFormat;

public class AloRtcMosaicArgs extends AloRtcVideoArgs {
	public int cellSize;

	public AloRtcMosaicArgs(int width, int height, int degree, int cellSize) {
		super(width, height, degree);
		this.cellSize = cellSize;
	}

	public AloRtcMosaicArgs(RtcVideoFormat format, int cellSize) {
		super(format);
		this.cellSize = cellSize;
	}
}
