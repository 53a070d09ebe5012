/*
 * Exposes a native eye detector as a tracker: detect hands the native code this tracker's handle,
 * an adapter's handle, a search rectangle and an output array, and returns the native count.
 */
package com.zalleria.alo.alortc;

import android.graphics.Rect;

public class AloEyeTracker extends AloObjectTracker
{
	public AloEyeTracker(String filepath)
	{
		super(filepath, 0);
	}

	/**
	 * Eye boxes are written into the caller's objs array; the return value says how many entries
	 * are filled, and AloFaceTracker passes it on as its eye count.
	 */
	public int detect(AloTrackerAdapter adapter, Rect rect, Rect[] objs)
	{
		return nativeDetect(getRefJni(), adapter.getRefJni(), rect, objs);
	}

	private static native int nativeDetect(long objTrackerRef, long adapterRef, Rect rect, Rect[] objs);
}
