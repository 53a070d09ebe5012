/*
 * Holds one overlay bitmap with its model entry, and works out where the bitmap lands in video
 * coordinates. transform builds a matrix from an optional touch matrix and passes it to the owning
 * layout. The layout adds its orientation matrix, maps the bitmap bounds through the result and
 * clamps them to the video rect. register must run before transform; addOverlayChild calls it.
 */
package com.zalleria.alo.alortc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;

public class VideoOverlayChild {
    private Bitmap mBitmap;
    private ModelEntry<FxItem> mModelEntry;
    private RectF mBound;

    private RectF mRect = new RectF();
    private Matrix mMatrix = new Matrix();
    private VideoOverlayLayout mOwner;

    public VideoOverlayChild(Bitmap bitmap, ModelEntry<FxItem> modelEntry) {
        this.mBitmap = bitmap;
        this.mModelEntry = modelEntry;
        // The bounds are the bitmap's size placed at the origin, taken once at construction.
        this.mBound = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public ModelEntry<FxItem> getModelEntry() {
        return mModelEntry;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void mapOverlayRect(Matrix matrix) {
        mRect.set(mBound);
        matrix.mapRect(mRect);
    }

    public RectF getOverlayRect() {
        return mRect;
    }

    /**
     * Clamps each edge on its own; for example, left -20 with a display left of 0 becomes 0. A
     * rect lying wholly outside ends up with left greater than right.
     */
    public void normalize(Rect displayRect) {
        if (mRect.left < displayRect.left)
            mRect.left = displayRect.left;
        if (mRect.top < displayRect.top)
            mRect.top = displayRect.top;
        if (mRect.right > displayRect.right)
            mRect.right = displayRect.right;
        if (mRect.bottom > displayRect.bottom)
            mRect.bottom = displayRect.bottom;
    }

    public void register(VideoOverlayLayout layout) {
        this.mOwner = layout;
    }

    public Matrix getOverlayMatrix() {
        return mMatrix;
    }

    public Matrix transform(Matrix touchMatrix) {
        // The reset drops the previous transform, so transforms do not add up across calls.
        mMatrix.reset();
        mMatrix.preConcat(touchMatrix);
        // moveChild changes mMatrix in place by appending the layout matrix, and updates the
        // overlay rect.
        mOwner.moveChild(this, mMatrix);
        return mMatrix;
    }

    /**
     * Same as above without a touch matrix, so only the layout's orientation mapping applies.
     */
    public Matrix transform() {
        mMatrix.reset();
        mOwner.moveChild(this, mMatrix);
        return mMatrix;
    }
}
