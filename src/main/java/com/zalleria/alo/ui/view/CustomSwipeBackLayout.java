/*
 * A drag is handled by a ViewDragHelper that this layout drives. onInterceptTouchEvent picks the
 * first child as the target, refreshes the closing anchor, and refuses the gesture when the
 * touched content can still scroll. onTouchEvent then feeds every event to the helper. The
 * callback keeps the child on one axis and one side, records the offset, and reports fractions. On
 * release it settles the child to rest or fully off, computeScroll animates that settle, and
 * reaching the full range with the helper idle triggers the finish. mTarget, mDraggingOffset and
 * mFinishAnchor are the state these steps share.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Lets its single child be dragged away from one edge to close the screen. A drag past half
 * the layout size, or a fast fling when fling-back is enabled, carries the child off screen and
 * then calls SwipeBackListener.onFinish(); a shorter drag settles it back. A drag does not start
 * while the view under the finger can still scroll in that direction.
 */
public class CustomSwipeBackLayout extends FrameLayout {

    /**
     * The edge the drag is measured from: BOTTOM drags the child up, TOP down, LEFT to the right
     * and RIGHT to the left.
     */
    public enum DragEdge {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public interface SwipeBackListener {
        /**
         * @param fractionAnchor drag distance relative to the closing distance (0..1)
         * @param fractionScreen drag distance relative to the layout size (0..1)
         */
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);

        void onFinish();
    }

    /**
     * The closing anchor is this fraction of the drag range, so half the height or width.
     */
    private static final float BACK_FACTOR = 0.5f;
    /**
     * Minimum fling speed in pixels per second, the unit the helper reports on release.
     */
    private static final double AUTO_FINISHED_SPEED_LIMIT = 2000.0;

    private DragEdge mDragEdge = DragEdge.TOP;
    private ViewDragHelper mDragHelper;
    private View mTarget;
    private int mVerticalDragRange;
    private int mHorizontalDragRange;
    /**
     * Absolute distance of the child from its rest position along the drag axis, kept by
     * onViewPositionChanged.
     */
    private int mDraggingOffset;
    /**
     * Recomputed on each intercept as well as on resize, so a drag edge set after layout still
     * gets an anchor for its own axis.
     */
    private float mFinishAnchor;
    private boolean mEnableFlingBack = true;
    private SwipeBackListener mSwipeBackListener;

    public CustomSwipeBackLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sensitivity 1.0 keeps the helper's normal touch slop.
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    public void setDragEdge(DragEdge dragEdge) {
        mDragEdge = dragEdge;
    }

    public void setEnableFlingBack(boolean enableFlingBack) {
        mEnableFlingBack = enableFlingBack;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        mSwipeBackListener = listener;
    }

    private boolean isVertical() {
        return mDragEdge == DragEdge.TOP || mDragEdge == DragEdge.BOTTOM;
    }

    /**
     * Direction the content would scroll in while the finger moves away from the edge.
     */
    private int scrollDirection() {
        return (mDragEdge == DragEdge.TOP || mDragEdge == DragEdge.LEFT) ? -1 : 1;
    }

    private int dragRange() {
        return isVertical() ? mVerticalDragRange : mHorizontalDragRange;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mVerticalDragRange = h;
        mHorizontalDragRange = w;
        // Example: a vertical edge and a height of 1600 give an anchor of 800.
        mFinishAnchor = dragRange() * BACK_FACTOR;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        // mTarget is only set here, so onTouchEvent falls back to the frame's handling until an
        // intercept has run with a child present.
        mTarget = getChildAt(0);
        mFinishAnchor = dragRange() * BACK_FACTOR;

        // Cancelling clears any half-tracked drag, so the scrolling content keeps the whole
        // gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && canChildScroll(mTarget, ev.getX(), ev.getY())) {
            mDragHelper.cancel();
            return false;
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTarget == null) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        // Claiming every event keeps the rest of the gesture coming to the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame moves the settling child one step; the next frame is posted until the settle
        // ends.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Whether view or a descendant under (x, y) (in view's parent coordinates) can still scroll
     * in the drag direction.
     */
    private boolean canChildScroll(View view, float x, float y) {
        if (view.getVisibility() != VISIBLE
                || x < view.getLeft() || x >= view.getRight()
                || y < view.getTop() || y >= view.getBottom()) {
            return false;
        }
        // With the TOP edge the direction is -1, so content that can still scroll back up, a list
        // not yet at its top, blocks the downward drag.
        boolean canScroll = isVertical()
                ? view.canScrollVertically(scrollDirection())
                : view.canScrollHorizontally(scrollDirection());
        if (canScroll) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Converts the point into the group's content coordinates, including its scroll,
            // before testing the children.
            float childX = x - view.getLeft() + view.getScrollX();
            float childY = y - view.getTop() + view.getScrollY();
            // Children are tried last to first; any child under the point that can scroll is
            // enough.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (canChildScroll(group.getChildAt(i), childX, childY)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void finish() {
        if (mSwipeBackListener != null) {
            mSwipeBackListener.onFinish();
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mTarget;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A zero range on the unused axis stops the helper from capturing on movement along
            // that axis.
            return isVertical() ? mVerticalDragRange : 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return isVertical() ? 0 : mHorizontalDragRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (mDragEdge == DragEdge.TOP) {
                // TOP keeps the child between 0 and the height. With a height of 1600, a top of
                // -50 becomes 0 and 1700 becomes 1600.
                return Math.max(0, Math.min(top, mVerticalDragRange));
            } else if (mDragEdge == DragEdge.BOTTOM) {
                // BOTTOM mirrors this: the child's top stays between minus the height and 0, so it
                // can only move up.
                return Math.min(0, Math.max(top, -mVerticalDragRange));
            }
            return 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (mDragEdge == DragEdge.LEFT) {
                return Math.max(0, Math.min(left, mHorizontalDragRange));
            } else if (mDragEdge == DragEdge.RIGHT) {
                return Math.min(0, Math.max(left, -mHorizontalDragRange));
            }
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mDraggingOffset = isVertical() ? Math.abs(top) : Math.abs(left);

            if (mSwipeBackListener != null && dragRange() > 0) {
                // Example: anchor 800, range 1600 and an offset of 400 report 0.5 and 0.25. Both
                // values are capped at 1.
                float fractionAnchor = mFinishAnchor > 0 ? Math.min(1f, mDraggingOffset / mFinishAnchor) : 0f;
                float fractionScreen = Math.min(1f, (float) mDraggingOffset / dragRange());
                mSwipeBackListener.onViewPositionChanged(fractionAnchor, fractionScreen);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Settled fully off screen: the screen is closed.
            if (state == ViewDragHelper.STATE_IDLE && dragRange() > 0 && mDraggingOffset == dragRange()) {
                finish();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Velocity in the drag direction: positive moves away from the edge.
            float velocity;
            switch (mDragEdge) {
                case TOP:
                    velocity = yvel;
                    break;
                case BOTTOM:
                    velocity = -yvel;
                    break;
                case LEFT:
                    velocity = xvel;
                    break;
                default:
                    velocity = -xvel;
                    break;
            }

            // Example: anchor 800 and an offset of 300 close on a velocity of 2500 when fling-back
            // is on, but a velocity of 1500 settles the child back.
            boolean close = mDraggingOffset >= mFinishAnchor
                    || (mEnableFlingBack && velocity > AUTO_FINISHED_SPEED_LIMIT);

            int finalLeft = 0;
            int finalTop = 0;
            if (close) {
                switch (mDragEdge) {
                    case TOP:
                        finalTop = mVerticalDragRange;
                        break;
                    case BOTTOM:
                        finalTop = -mVerticalDragRange;
                        break;
                    case LEFT:
                        finalLeft = mHorizontalDragRange;
                        break;
                    default:
                        finalLeft = -mHorizontalDragRange;
                        break;
                }
            }

            // A true result means the settle must animate; computeScroll then drives it frame by
            // frame.
            if (mDragHelper.settleCapturedViewAt(finalLeft, finalTop)) {
                ViewCompat.postInvalidateOnAnimation(CustomSwipeBackLayout.this);
            }
        }
    }
}
