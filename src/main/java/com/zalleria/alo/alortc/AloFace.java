/*
 * Holds one detected face as a bounding rectangle plus a reference point, with setters that copy
 * values into the face's own Rect and Point instead of keeping the caller's objects.
 */
package com.zalleria.alo.alortc;

import android.graphics.Point;
import android.graphics.Rect;

public class AloFace
{
	Rect mFace = new Rect();
	Point mMidPoint = new Point();

	public void copyTo(AloFace dst)
	{
		dst.mFace.set(mFace);
		dst.mMidPoint.set(mMidPoint.x, mMidPoint.y);
	}

	/**
	 * Only the rectangle changes here; the mid-point keeps whatever value it held before.
	 */
	public void from(Rect rect)
	{
		mFace.set(rect);
	}

	public void from(Rect rect, Point midpoint)
	{
		mFace.set(rect);
		mMidPoint.set(midpoint.x, midpoint.y);
	}

	public void from(AloFace face)
	{
		mFace.set(face.mFace);
		mMidPoint.set(face.mMidPoint.x, face.mMidPoint.y);
	}

	/**
	 * The live internal Rect is returned, so edits by the caller change this face.
	 */
	public Rect getFace()
	{
		return mFace;
	}

	public Point getMidPoint()
	{
		return mMidPoint;
	}
}
