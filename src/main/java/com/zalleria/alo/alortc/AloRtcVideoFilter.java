/*
 * Base filter holding a native video handle, the frame format and a rotation; its onVideoFrame
 * does nothing until a subclass overrides it. Static tables translate type codes to names and
 * back, and the static initializer fills them once. free hands the handle back to
 * AloRtcVideoFactory and zeroes it, so later native calls here receive 0.
 */
package com.zalleria.alo.alortc;

import android.graphics.Rect;
import android.util.SparseArray;

import java.util.HashMap;

import org.webrtc.RtcVideoFormat;
import org.webrtc.RtcVideoFrame;

/**
 * Base class which provides capabilities of video filter application,
 * (e.g. getting video frame from webrtc, passing formatted data to native side etc...)
 */
public class AloRtcVideoFilter {
	// native id
	protected long 	mAloRtcNativeVideo = 0;
	/**
	 * Stays null until setAloRtcVideoFormat is called; the no-argument getDisplayOrientedVideoSize
	 * dereferences it.
	 */
	protected RtcVideoFormat mVideoFormat;
	protected int mRotation;

	public static final int VIDEO_TYPE_DEFAULT = 0;
	public static final int VIDEO_TYPE_GRAY = 1;
	public static final int VIDEO_TYPE_SEPIA = 2;
	public static final int VIDEO_TYPE_MOSAIC = 3;
	public static final int VIDEO_TYPE_DRAMA = 4;
	public static final int VIDEO_TYPE_MYSTERY = 5;
	public static final int VIDEO_TYPE_SUNSHINE = 6;
	public static final int VIDEO_TYPE_WINTER = 7;
	public static final int VIDEO_TYPE_HORROR = 8;
	public static final int VIDEO_TYPE_PEARLY = 9;
	public static final int VIDEO_TYPE_SKETCH = 10;
	public static final int VIDEO_TYPE_RAINBOW = 11;
	public static final int VIDEO_TYPE_GEORGIA = 12;
	public static final int VIDEO_TYPE_OVERLAY = 13;

	/**
	 * Counts the types from VIDEO_TYPE_GRAY to VIDEO_TYPE_OVERLAY, leaving out VIDEO_TYPE_DEFAULT.
	 */
	public static final int VIDEO_TYPE_FILTER_COUNT = 13;

	/**
	 * Both tables must list the same pairs, so a new type has to be added to both in the static
	 * block.
	 */
	private static SparseArray<String> sVideoTypeMap = new SparseArray<String>();
	private static HashMap<String, Integer> sVideoStringTypeMap = new HashMap<String, Integer>();

	public void free() {
		AloRtcVideoFactory.instance().disposeAloRtcNativeVideo(mAloRtcNativeVideo);
		mAloRtcNativeVideo = 0;
	}
	
	public void setAloRtcVideoFormat(RtcVideoFormat format) {
		this.mVideoFormat = format;
	}

	public void setRotation(int mRotation) {
		this.mRotation = mRotation;
	}

	public Rect getDisplayOrientedVideoSize() {
		return getDisplayOrientedVideoSize(mRotation, mVideoFormat.width, mVideoFormat.height);
	}

	public void setAloRtcNativeVideo(long video) {
		mAloRtcNativeVideo = video;
	}
	
	public void setVideoArgs(AloRtcVideoArgs args) {
		nativeSetVideoArgs(mAloRtcNativeVideo, args);
	}

	public int getVideoType() {
		return nativeGetVideoType(mAloRtcNativeVideo);
	}

	/**
	 * Returns null for an unknown type code.
	 */
	public static String getVideoTypeString(int type) {
		return sVideoTypeMap.get(type);
	}

	/**
	 * For an unknown name the map returns null, and unboxing that to int throws
	 * NullPointerException.
	 */
	public static int getVideoType(String type) {
		return sVideoStringTypeMap.get(type);
	}

	public static Rect getDisplayOrientedVideoSize(int displayOrientation, int width, int height) {

		// Adding 360 folds negative angles into range; for example, -90 becomes 270 and swaps
		// width and height. Any angle that is not a multiple of 90, or is below -360, reaches the
		// exception.
		displayOrientation = (displayOrientation + 360) % 360;
		switch (displayOrientation) {
			case 0:
			case 180:
				return new Rect(0, 0, width, height);
			case 90:
			case 270:
				return new Rect(0, 0, height, width);
			default:
					throw new IllegalArgumentException("Invalid rotation degrees=" + displayOrientation);
		}

	}

	native void nativeOnVideoFrame(long video, Object nv21, Object rgba);
    /**
     * Does nothing here; subclasses override it to forward frames to native code.
     */
    public void onVideoFrame(RtcVideoFrame frame) {}

	private native void nativeSetVideoArgs(long video, AloRtcVideoArgs args);
	private native int nativeGetVideoType(long video);
	
	static {
		// Each code from 0 to 13 gets one name here and the same pair in reverse below.
		sVideoTypeMap.append(VIDEO_TYPE_DEFAULT, "original");
		sVideoTypeMap.append(VIDEO_TYPE_GRAY, "gray");
		sVideoTypeMap.append(VIDEO_TYPE_SEPIA, "sepia");
		sVideoTypeMap.append(VIDEO_TYPE_MOSAIC, "mosaic");
		sVideoTypeMap.append(VIDEO_TYPE_DRAMA, "drama");
		sVideoTypeMap.append(VIDEO_TYPE_MYSTERY, "mystery");
		sVideoTypeMap.append(VIDEO_TYPE_SUNSHINE, "sunshine");
		sVideoTypeMap.append(VIDEO_TYPE_WINTER, "winter");
		sVideoTypeMap.append(VIDEO_TYPE_HORROR, "horror");
		sVideoTypeMap.append(VIDEO_TYPE_PEARLY, "pearly");
		sVideoTypeMap.append(VIDEO_TYPE_SKETCH, "sketch");
		sVideoTypeMap.append(VIDEO_TYPE_RAINBOW, "rainbow");
		sVideoTypeMap.append(VIDEO_TYPE_GEORGIA, "georgia");
		sVideoTypeMap.append(VIDEO_TYPE_OVERLAY, "overlay");

		sVideoStringTypeMap.put("original", VIDEO_TYPE_DEFAULT);
		sVideoStringTypeMap.put("gray", VIDEO_TYPE_GRAY);
		sVideoStringTypeMap.put("sepia", VIDEO_TYPE_SEPIA);
		sVideoStringTypeMap.put("mosaic", VIDEO_TYPE_MOSAIC);
		sVideoStringTypeMap.put("drama", VIDEO_TYPE_DRAMA);
		sVideoStringTypeMap.put("mystery", VIDEO_TYPE_MYSTERY);
		sVideoStringTypeMap.put("sunshine", VIDEO_TYPE_SUNSHINE);
		sVideoStringTypeMap.put("winter", VIDEO_TYPE_WINTER);
		sVideoStringTypeMap.put("horror", VIDEO_TYPE_HORROR);
		sVideoStringTypeMap.put("pearly", VIDEO_TYPE_PEARLY);
		sVideoStringTypeMap.put("sketch", VIDEO_TYPE_SKETCH);
		sVideoStringTypeMap.put("rainbow", VIDEO_TYPE_RAINBOW);
		sVideoStringTypeMap.put("georgia", VIDEO_TYPE_GEORGIA);
		sVideoStringTypeMap.put("overlay", VIDEO_TYPE_OVERLAY);
	}
}
