/*
 * Fills the space its parent offers and places its visible children in a sub-rectangle set by four
 * percentages. setPosition stores the percentages, onMeasure caps each child at the
 * sub-rectangle's size, and onLayout centres each child inside it. The defaults of 0, 0, 100 and
 * 100 use the whole view.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a sub-rectangle given in percent of its own size (x, y, width,
 * height), each child centred in it. Used to place the video renderers.
 */
public class PercentFrameLayout extends ViewGroup {
    private int mXPercent = 0;
    private int mYPercent = 0;
    private int mWidthPercent = 100;
    private int mHeightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes effect on the next layout pass; callers request it.
     */
    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        // Values are not range-checked; negative values or values over 100 place children partly
        // outside this view.
        mXPercent = xPercent;
        mYPercent = yPercent;
        mWidthPercent = widthPercent;
        mHeightPercent = heightPercent;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // false lets a press on a child show its pressed state at once, without waiting to see
        // whether the touch becomes a scroll.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for AT_MOST and EXACTLY; only an UNSPECIFIED spec
        // yields Integer.MAX_VALUE.
        final int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        final int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Example: width 1080 at 50 percent lets each child be up to 540 px wide; AT_MOST allows a
        // smaller child, which onLayout then centres.
        final int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(width * mWidthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(height * mHeightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            // GONE children are neither measured nor laid out, while INVISIBLE ones still take
            // their place.
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Sub-rectangle given by the percentages, relative to this view.
        final int subWidth = width * mWidthPercent / 100;
        final int subHeight = height * mHeightPercent / 100;
        // Example: a 1080x1920 view with x 25, y 10, width 50 and height 50 gives a 540x960
        // sub-rectangle at (270, 192); integer division rounds each value down.
        final int subLeft = width * mXPercent / 100;
        final int subTop = height * mYPercent / 100;

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // Centre the child in the sub-rectangle.
                final int childLeft = subLeft + (subWidth - childWidth) / 2;
                // A child larger than the sub-rectangle gets a negative offset and overflows
                // equally on both sides.
                final int childTop = subTop + (subHeight - childHeight) / 2;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }
}
