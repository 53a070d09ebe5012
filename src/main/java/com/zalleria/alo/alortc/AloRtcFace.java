/*
 * Holds a face rectangle, one eye rectangle and a mid-point as mutable values, with setters taking
 * either coordinates or graphics objects.
 */
package com.zalleria.alo.alortc;

import android.graphics.Point;
import android.graphics.Rect;

public class AloRtcFace
{
	private Rect mFace = new Rect();
	private Rect mEye = new Rect();
	private Point mMidPoint = new Point();

	/**
	 * Width and height become right and bottom edges, e.g. left 10, width 30 gives right 40.
	 */
	public void setFace(int left, int top, int width, int height)
	{
		mFace.left = left;
		mFace.top = top;
		mFace.right = left + width;
		mFace.bottom = top + height;
	}

	public void setFace(Rect face)
	{
		mFace.set(face);
	}

	/**
	 * Returns the internal Rect itself, so a caller's changes show up in this object.
	 */
	public Rect getFace()
	{
		return mFace;
	}

	public void setEye(int left, int top, int width, int height)
	{
		mEye.left = left;
		mEye.top = top;
		mEye.right = left + width;
		mEye.bottom = top + height;
	}

	public void setEye(Rect eye)
	{
		mEye.set(eye);
	}

	public Rect getEye()
	{
		return mEye;
	}

	public void setMidPoint(int x, int y)
	{
		mMidPoint.x = x;
		mMidPoint.y = y;
	}

	public void setMidPoint(Point midPoint)
	{
		mMidPoint.set(midPoint.x, midPoint.y);
	}

	public Point getMidPoint()
	{
		return mMidPoint;
	}

	/**
	 * Copies values into dst's own Rect and Point objects, so the two instances share no objects
	 * afterwards.
	 */
	public void copyTo(AloRtcFace dst)
	{
		dst.setFace(mFace);
		dst.setEye(mEye);
		dst.setMidPoint(mMidPoint);
	}
}
