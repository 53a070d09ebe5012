/*
 * Owns an ARGB bitmap and canvas that overlay children are drawn into, the list of children, and
 * the orientation matrix that maps child coordinates into the video frame. init must run first: it
 * sizes the bitmap, sets the video rect used for clamping, and builds the layout matrix from the
 * negated orientation. clear and draw hold the same lock while they touch the canvas.
 */
package com.zalleria.alo.alortc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class VideoOverlayLayout {
    private Bitmap mOverlay;
    private Canvas mCanvas = new Canvas();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Object mLock = new Object();
    private final ArrayList<VideoOverlayChild> mOverlays = new ArrayList<>();
    private int width;
    private int height;
    private boolean mMirror;
    private int mOrientation;

    private Matrix mLayoutMatrix = new Matrix();
    private Rect mVideoRect = new Rect();

    public void init(int w, int h, int orientation, boolean mirror) {
        this.width = w;
        this.height = h;
        this.mOrientation = orientation;
        this.mMirror = mirror;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);
        // Each init makes a new bitmap, and the canvas is pointed at it in place of the previous
        // one.
        mOverlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mOverlay);
        mLayoutMatrix.reset();
        mVideoRect.set(0, 0, w, h);
        // The rotation is built from the width and height after orientation.
        Rect r = AloRtcVideoFilter.getDisplayOrientedVideoSize(orientation, w, h);
        w = r.width(); h = r.height();
        // The orientation is negated, and mMirror is stored but the matrix is built without
        // mirroring.
        configAxisMatrix(mLayoutMatrix, -orientation, false, w, h);
    }

    public Bitmap getOverlayBitmap() {
        return mOverlay;
    }

    boolean hasNoChild() {
        return mOverlays.isEmpty();
    }

    void clear() {
        synchronized (mLock) {
            // CLEAR mode sets every pixel to transparent.
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Draws the bitmap at its origin through the given matrix. save and restore keep the canvas
     * matrix clean for the next draw.
     */
    public void draw(VideoOverlayChild child, Matrix matrix) {
        synchronized (mLock) {
            mCanvas.save();
            mCanvas.concat(matrix);
            mCanvas.drawBitmap(child.getBitmap(), 0, 0, mPaint);
            mCanvas.restore();
        }
    }

    /**
     * Returns the live list itself, so changes through it affect the layout.
     */
    public List<VideoOverlayChild> getChildList() {
        return mOverlays;
    }

    public void addOverlayChild(VideoOverlayChild roi) {
        if (roi == null) {
            return;
        }
        // Registering sets the child's owner, which its transform methods need.
        roi.register(this);
        mOverlays.add(roi);
    }

    public void removeOverlayChild(VideoOverlayChild roi) {
        mOverlays.remove(roi);
    }

    public void removeAllOverlayChild() {
        mOverlays.clear();
    }

    public void moveChild(VideoOverlayChild child, Matrix matrix) {
        // postConcat makes the layout orientation apply after the child's own transform.
        matrix.postConcat(mLayoutMatrix);
        child.mapOverlayRect(matrix);
        child.normalize(mVideoRect);
    }


    /**
     * Mirrors, then rotates, then translates so the rotated content lands back at non-negative
     * coordinates. For example, orientation -90 becomes o=270: the rotation maps (x,y) to (y,-x),
     * so y falls in [-width,0], and translating by width brings it to [0,width].
     */
    private static void configAxisMatrix(Matrix mat, int orientation, boolean isMirror, int width, int height)
    {
        // Returning early leaves the matrix as the caller had it; init has already reset it to
        // identity.
        if (orientation == 0 && isMirror == false)
            return;

        mat.reset();

        if (isMirror) {
            mat.postScale(-1, 1, width/2f, 0);
        }

        mat.postRotate(orientation);
        // Brings negative angles into range, for example -90 to 270. An angle other than 90, 180
        // or 270 is rotated without any translation.
        int o = (orientation + 360) % 360;
        if (o != 0) {
            if (o == 90)
                mat.postTranslate(height, 0);
            else if (o == 270)
                mat.postTranslate(0, width);
            else if (o == 180)
                mat.postTranslate(width, height);
        }
    }
}
