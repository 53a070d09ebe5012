/*
 * Runs face detection in native code and then an eye pass inside each face, reducing each face to
 * a rectangle and a mid-point. Rect and AloFace buffers are allocated once in the constructor and
 * overwritten on every detect call. start, stop and release are passed on to the eye tracker after
 * this tracker's own native object.
 */
package com.zalleria.alo.alortc;

import android.graphics.Point;
import android.graphics.Rect;

public class AloFaceTracker extends AloObjectTracker
{
	private AloEyeTracker mEyeTracker;
	/**
	 * mObjs receives native face rectangles; mEyes (two entries) is shared scratch space for the
	 * eye pass of every face.
	 */
	private Rect[] mObjs;
	private Rect[] mEyes;
	private AloFace[] mFaces;
	private final int mObjCount;

	public AloFaceTracker(AloEyeTracker eyeTracker, String filepath, int objCount)
	{
		super(filepath, 0);
		mEyeTracker = eyeTracker;
		mObjCount = objCount;

		// With objCount of zero or less no face buffers are created.
		if(objCount > 0)
		{
			mObjs = new Rect[objCount];
			mFaces = new AloFace[objCount];

			for(int i = 0; i < objCount; i++)
			{
				mObjs[i] = new Rect();
				mFaces[i] = new AloFace();
			}
		}

		mEyes = new Rect[2];
		mEyes[0] = new Rect();
		mEyes[1] = new Rect();
	}

	@Override
	public void start()
	{
		super.start();
		mEyeTracker.start();
	}

	@Override
	public void stop()
	{
		super.stop();
		mEyeTracker.stop();
	}

	@Override
	public void release()
	{
		super.release();
		mEyeTracker.release();
	}

	public int detect(AloTrackerAdapter adapter)
	{
		int faceCount = nativeDetect(getRefJni(), adapter.getRefJni(), mObjs);

		// Clamps the native count to the buffer size, e.g. native 7 with objCount 5 gives 5.
		if(faceCount >= mObjCount)
			faceCount = mObjCount;

		for(int i = 0; i < faceCount; i++)
		{
			AloFace face = mFaces[i];
			Rect mainFace = mObjs[i];

			// Each face's eye pass overwrites mEyes, so eye data is only valid until the next face
			// is processed.
			int midObjCount = mEyeTracker.detect(adapter, mainFace, mEyes);

			face.from(mainFace);
			calcuateEyeMidPoint(midObjCount, mainFace, mEyes, face.mMidPoint);
		}

		return faceCount;
	}

	/**
	 * Returns the whole buffer; only the first entries up to the last detect result are current,
	 * the rest hold older data, and all are overwritten by the next detect.
	 */
	public AloFace[] getObjects()
	{
		return mFaces;
	}

	/**
	 * Example: face left 100, width 80 gives x 140; eyes with tops 120 and 124, each height 20,
	 * give centres 130 and 134 and y 132. With no eyes, face top 100, height 90 gives y 130. A
	 * negative count leaves point unchanged.
	 */
	private void calcuateEyeMidPoint(int eyeCount, Rect mainFace, Rect[] eyes, Point point)
	{
		if(eyeCount > 1)
		{
			int upperLeft = eyes[0].top + (int)(eyes[0].height() / 2.0f);
			int upperRight = eyes[1].top + (int)(eyes[1].height() / 2.0f);

			point.x =  mainFace.left + (int)(mainFace.width() / 2.0f);
			point.y = (int)((upperLeft + upperRight) / 2.0f);
		}
		else if(eyeCount == 1)
		{
			Rect eye = eyes[0];
			point.x = mainFace.left + (int)(mainFace.width() / 2.0f);
			point.y = eye.top + (int)(eye.height() / 2.0f);
		}
		else if(eyeCount == 0)
		{
			point.x = mainFace.left + (int)(mainFace.width() / 2.0f);
			point.y = mainFace.top + (int)(mainFace.height() / 3.0f);
		}
	}

	private static native int nativeDetect(long objTrackerRef, long adapterRef, Rect[] objs);
}
