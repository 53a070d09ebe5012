/*
 * Wraps a native detector object whose handle, created from a file path and flag in the
 * constructor, is kept in mObj. Every other method passes that handle to a static native function,
 * and subclasses hand it to their own native calls through getRefJni. The expected order is
 * construct, configure or start and stop, then release. After release the handle is 0, and every
 * later call passes 0 to native code.
 */
package com.zalleria.alo.alortc;

public class AloObjectTracker
{
	/**
	 * Handle of the native object; 0 before creation and after release.
	 */
	private long mObj = 0;

	public AloObjectTracker(String filepath, int flag)
	{
		mObj = nativeCreateObject(filepath, flag);
	}

	/**
	 * Subclasses and adapters pass this handle to their own native functions.
	 */
	public long getRefJni()
	{
		return mObj;
	}

	public void start()
	{
		nativeStart(mObj);
	}

	public void stop()
	{
		nativeStop(mObj);
	}

	public void setMinObjectSize(int size)
	{
		nativeSetMinObjectSize(mObj, size);
	}

	public void setObjectSize(int width, int height)
    {
    	nativeSetObjectSize(mObj, width, height);
    }

	public void setMaxObjectSize(int size)
	{
		nativeSetMaxObjectSize(mObj, size);
	}

	/**
	 * Resetting to 0 keeps the released handle from being kept and reused by later calls.
	 */
	public void release()
	{
		nativeDestroyObject(mObj);
		mObj = 0;
	}

	public void setScaleFactor(float factor)
	{
		nativeSetScaleFactor(mObj, factor);
	}

	public float getScaleFactor()
	{
		return nativeGetScaleFactor(mObj);
	}

	public int getMinNeighbours()
	{
		return nativeGetMinNeighbours(mObj);
	}

	public void setMinNeighbours(int count)
	{
		nativeSetMinNeighbours(mObj, count);
	}

	private static native long nativeCreateObject(String objDetectorFileName, int objectDetectFlag);
    private static native void nativeDestroyObject(long objRef);
    private static native void nativeStart(long objRef);
    private static native void nativeStop(long objRef);
    private static native void nativeSetMinObjectSize(long objRef, int minSize);
    private static native void nativeSetObjectSize(long objRef, int width, int height);
    private static native void nativeSetMaxObjectSize(long objRef, int maxSize);
    private static native void nativeSetScaleFactor(long objRef, float factor);
	private static native float nativeGetScaleFactor(long objRef);
	private static native void nativeSetMinNeighbours(long objRef, int minNeighbours);
	private static native int nativeGetMinNeighbours(long objRef);
}
