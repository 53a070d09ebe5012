// Stand-in for Google Mobile Vision (face detection): a detected face; the position is the
// upper-left corner of its box, in the upright frame's pixels.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;

    public Face(int id, PointF position, float width, float height) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    public int getId() {
        return mId;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
