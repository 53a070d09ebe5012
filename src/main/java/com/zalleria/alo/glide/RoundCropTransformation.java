/*
 * Glide bitmap transformation that crops the centre square of the source, with sides equal to its
 * shorter dimension, and paints it as a filled circle. The output size comes from the source
 * bitmap, not from outWidth or outHeight.
 */
package com.zalleria.alo.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundCropTransformation extends BitmapTransformation {

    public RoundCropTransformation(Context context) {
        super(context);
    }

    public RoundCropTransformation(BitmapPool bitmapPool) {
        super(bitmapPool);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        // For example, a 300x200 source gives size 200, x = 50 and y = 0, so source columns 50 to
        // 249 are drawn.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());

        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        // Tries a pooled bitmap of the exact size and config first, and allocates a new one only
        // when the pool has none.
        Bitmap squaredBitmap = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (squaredBitmap == null) {
            squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(squaredBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Shifting the shader by (-x, -y) moves the centre square to the canvas origin. With no
        // offset the identity matrix already fits, so the shift is skipped.
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        
        // A circle of radius size/2 centred in the square touches all four edges. Pixels outside
        // it are not drawn by this paint.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        return squaredBitmap;
    }

    @Override
    public String getId() {
        return "RoundCropTransformation";
    }
}
