/*
 * Draws a horizontal row of dots, one per page, filling the dot at the current index with a
 * resource color and the others with light gray. setPageSize triggers a fresh measure so the width
 * follows the count, while setPageIndex only repaints.
 */
package com.zalleria.alo.ui.emoticon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalleria.alo.R;

public class ImagePageControl extends View implements IPageControl {
	private int mCurrentPage;
	private int mPageSize;
	private Paint mSelectItemPaint;
	private Paint mNoSelectItemPaint;	
	
	private final float RADIUS = 10.0f;
	private final int PADDING = 30;
	private final int GAB = 30;
	
	private final int WIDTH = 20;
    private final int HEIGHT = 20;
    
    public ImagePageControl(Context context) {
		super(context);
		initialization();
	}

	public ImagePageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialization();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width covers every dot plus the gaps between them and ignores the parent's specs.
		// For 3 pages it is 3*20 + 30*2 = 120, which matches the last dot's right edge at 110 +
		// 10.
		int width = (mPageSize * WIDTH) + (GAB * (mPageSize - 1));
		int height = HEIGHT;
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		// The first center sits one radius in from the corner, so the dots touch the view's top
		// and left edges.
		float cx = RADIUS;		
		float cy = RADIUS;
		float radius = RADIUS;
		
		for(int i=0;i<mPageSize;i++) {
			// An index outside 0 to size-1 leaves every dot unselected.
			if (mCurrentPage==i) {
				canvas.drawCircle(cx, cy, radius, mSelectItemPaint);
			} else {
				canvas.drawCircle(cx, cy, radius, mNoSelectItemPaint);
			}
			
			// next dot: one diameter plus the spacing
			cx = cx + PADDING + RADIUS * 2;
		}		
	}
		
	private final void initialization() {
		mNoSelectItemPaint = new Paint();
		mNoSelectItemPaint.setAntiAlias(true);
		mNoSelectItemPaint.setColor(Color.argb(255, 200, 200, 200));
		
		mSelectItemPaint = new Paint();
		mSelectItemPaint.setAntiAlias(true);
		mSelectItemPaint.setColor(getResources().getColor(R.color.friendcolor));
	}

	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
		// A new layout is needed because the measured width depends on the page count.
		requestLayout();
		invalidate();
	}

	public int getPageSize() {		
		return mPageSize;
	}

	public void setPageIndex(int index) {
		mCurrentPage = index;
		invalidate();
	}

	public int getCurrentPageIndex() {		
		return mCurrentPage;
	}

}
