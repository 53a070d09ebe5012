package com.zalleria.alo.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.util.ArrayList;

/**
 * A transparent bitmap the finished strokes are painted into, so that a view draws one bitmap
 * instead of replaying every stroke.
 */
public class BitmapPainter {
    private final Bitmap mBitmap;
    private final Canvas mCanvas;

    public BitmapPainter(int width, int height) {
        // A view not laid out yet reports 0x0; the bitmap stays a 1x1 placeholder until resized.
        mBitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * Clears every stroke.
     */
    public void reset() {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public void drawPaths(ArrayList<PathPainter> paths) {
        for (PathPainter path : paths) {
            path.draw(mCanvas);
        }
    }

    public void drawPath(PathPainter path) {
        path.draw(mCanvas);
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }
}
