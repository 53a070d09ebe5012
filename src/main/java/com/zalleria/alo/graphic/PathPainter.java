package com.zalleria.alo.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * One pen stroke: a path together with the paint it is drawn with.
 */
public class PathPainter extends Path {
    private final Paint mPaint;

    public PathPainter(Paint paint) {
        mPaint = paint;
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(this, mPaint);
    }

    /**
     * Computes the exact bounds of the stroke's path (without the pen width).
     */
    public void computeBounds(RectF bounds) {
        computeBounds(bounds, true);
    }
}
