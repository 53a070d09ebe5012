/*
 * Shows a color swatch cut to a mask shape: each draw fills a 40 dp offscreen bitmap with the
 * current color, keeps only the pixels where the mask drawable is opaque, and then copies the
 * result to the view.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.zalleria.alo.R;
import com.zalleria.alo.common.Common;

public class PenColorView extends View {

	private Bitmap mBitmap;
	private Bitmap mMaskBitmap;
	private Canvas mCanvas = new Canvas();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor = Color.RED;

	public PenColorView(Context context) {
		super(context);
		init();
	}

	public PenColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PenColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMaskBitmap == null)
			return;
		// The fill replaces the whole offscreen bitmap each time, so an older color never shows
		// through before the mask is applied.
		mCanvas.drawColor(mColor);
		mCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	public void init() {
		mMaskBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.mask_colorpen_selectcolor);
		mBitmap = Bitmap.createBitmap(Common.dp2px(40), Common.dp2px(40),
				Bitmap.Config.ARGB_8888);
		// DST_IN keeps the color already in the bitmap only where the mask has alpha, so the mask
		// sets the swatch shape.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mCanvas.setBitmap(mBitmap);
	}
	
	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

}
