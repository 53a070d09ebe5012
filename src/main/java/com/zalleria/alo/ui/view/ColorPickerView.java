package com.zalleria.alo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal hue bar (0..360 from left to right, fully saturated and bright). Touching or
 * dragging along it picks a hue and reports the colour with it.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color, float hue);
    }

    private static final int[] HUE_COLORS = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mMarkerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mBarRect = new RectF();
    private float mMarkerRadius;
    private float mHue = 360f;
    private float[] mHsv = new float[]{0f, 1f, 1f};

    private OnColorChangedListener mOnColorChangedListener;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mMarkerStrokePaint.setStyle(Paint.Style.STROKE);
        mMarkerStrokePaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    /**
     * Selects the hue (0..360) and reports its colour to the listener, so a stored hue also
     * restores the pen colour.
     */
    public void setDefaultHue(int hue) {
        setHue(hue);
    }

    private int getColor() {
        mHsv[0] = mHue % 360f;
        return Color.HSVToColor(mHsv);
    }

    private void setHue(float hue) {
        mHue = Math.max(0f, Math.min(360f, hue));
        invalidate();
        if (mOnColorChangedListener != null) {
            mOnColorChangedListener.onColorChanged(getColor(), mHue);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        // The marker is as tall as the view; the bar is a third of that, centred, and inset by
        // the marker radius so the marker stays inside at both ends.
        mMarkerRadius = contentHeight / 2f;
        float barHalf = contentHeight / 6f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        mBarRect.set(getPaddingLeft() + mMarkerRadius, centerY - barHalf,
                w - getPaddingRight() - mMarkerRadius, centerY + barHalf);
        mBarPaint.setShader(new LinearGradient(mBarRect.left, 0, mBarRect.right, 0,
                HUE_COLORS, null, Shader.TileMode.CLAMP));
        mMarkerStrokePaint.setStrokeWidth(Math.max(1f, mMarkerRadius / 6f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float corner = mBarRect.height() / 2f;
        canvas.drawRoundRect(mBarRect, corner, corner, mBarPaint);

        float x = mBarRect.left + mBarRect.width() * mHue / 360f;
        float y = mBarRect.centerY();
        float radius = mMarkerRadius - mMarkerStrokePaint.getStrokeWidth() / 2f;
        mMarkerPaint.setColor(getColor());
        canvas.drawCircle(x, y, radius, mMarkerPaint);
        canvas.drawCircle(x, y, radius, mMarkerStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a surrounding pager from taking the horizontal drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mBarRect.width() > 0) {
                    setHue((event.getX() - mBarRect.left) / mBarRect.width() * 360f);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
