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
     * Computes the bounds of the stroke's path (without the pen width) from its points. It does
     * not call Path.computeBounds, which on newer platforms calls this method back.
     */
    public void computeBounds(RectF bounds) {
        float[] points = approximate(0.5f);
        bounds.set(points[1], points[2], points[1], points[2]);
        for (int i = 3; i + 2 < points.length; i += 3) {
            bounds.union(points[i + 1], points[i + 2]);
        }
    }
}
