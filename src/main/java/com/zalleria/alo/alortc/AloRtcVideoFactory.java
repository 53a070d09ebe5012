/*
 * Process-wide holder of a native video factory handle. The static initializer loads the native
 * library and creates the single instance, and filters are then built by native code through it.
 * free releases the native factory and zeroes the handle, so ensure must run before creating
 * filters again.
 */
package com.zalleria.alo.alortc;

/**
 * Video filter maker class, which communicates video filter creation request with native side
 */

public class AloRtcVideoFactory {
	private static AloRtcVideoFactory sInstance;
	private long mNativeVideoFactory = 0;

	private AloRtcVideoFactory() {
		mNativeVideoFactory = nativeCreateAloRtcNativeVideoFactory();
	}

	public static AloRtcVideoFactory instance() {

		return sInstance;
	}

	public void free() {
		nativeFreeAloRtcNativeVideoFactory(mNativeVideoFactory);
		mNativeVideoFactory = 0;
	}

	public void ensure() {
		if (0 == mNativeVideoFactory) {
			mNativeVideoFactory = nativeCreateAloRtcNativeVideoFactory();
		}
	}

	/**
	 * Type 0, VIDEO_TYPE_DEFAULT, yields null without any native call. Any other type returns
	 * whatever filter object the native factory builds.
	 */
	public AloRtcVideoFilter createAloRtcNativeVideo(int video_type) {
		if (video_type == 0)
			return null;
		return (AloRtcVideoFilter)nativeCreateAloRtcNativeVideo(mNativeVideoFactory, video_type);
	}
	
	public void disposeAloRtcNativeVideo(long video) {
		nativeFreeAloRtcNativeVideo(video);
	}
	
	private native static long nativeCreateAloRtcNativeVideoFactory();
	private native static boolean nativeFreeAloRtcNativeVideoFactory(long videoFactory);
	private native Object nativeCreateAloRtcNativeVideo(long videoFactory, int video_type);
	private native boolean nativeFreeAloRtcNativeVideo(long video);

	static {
		System.loadLibrary("alovideomgr");

		sInstance = new AloRtcVideoFactory();
	}
}
