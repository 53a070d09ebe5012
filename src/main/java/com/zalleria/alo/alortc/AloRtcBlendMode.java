/*
 * Blend-mode codes as consecutive integers, from NORMAL at 0 through HARDLIGHT at 3.
 */
package com.zalleria.alo.alortc;

public final class AloRtcBlendMode {
	public static final int NORMAL = 0;
	public static final int MULTIPLY = NORMAL + 1;
	public static final int OVERLAY = MULTIPLY + 1;
	public static final int HARDLIGHT = OVERLAY + 1;
}
