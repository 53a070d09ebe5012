// Stand-in for com.daimajia.swipe (AndroidSwipeLayout): a FrameLayout whose last child (the
// surface) can be dragged sideways to uncover the views added with addDrag for that edge. In
// ShowMode.LayDown the uncovered views stay in place under the surface. Released past half the
// uncovered view's width (or flung) it settles open, else closed; listeners hear onOpen/onClose.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /**
     * The library also has ShowMode.PullOut, where the uncovered view slides in with the surface;
     * this stub has only LayDown, and mShowMode is stored but never read.
     */
    public enum ShowMode {
        LayDown
    }

    /**
     * The library's DragEdge also has Top and Bottom; this stub has only the horizontal edges, and
     * clampViewPositionVertical pins the surface to the top padding, so vertical swipes never move
     * it.
     */
    public enum DragEdge {
        Left,
        Right
    }

    /**
     * The library's SwipeListener also has onStartOpen, onStartClose, onUpdate and onHandRelease;
     * this stub calls only onOpen and onClose, once the surface has come to rest.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final Map<DragEdge, View> mDragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private final ViewDragHelper mDragHelper;
    private final float mMinFlingVelocity;
    private ShowMode mShowMode = ShowMode.LayDown;
    private boolean mOpen;
    /** How far the surface is moved from its place: > 0 uncovers the left view, < 0 the right. */
    private int mOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    public void addDrag(DragEdge dragEdge, View child) {
        mDragEdges.put(dragEdge, child);
        if (child != null) {
            child.setVisibility(INVISIBLE);
        }
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void removeAllSwipeListener() {
        mSwipeListeners.clear();
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public void open(boolean smooth, DragEdge edge) {
        View bottom = mDragEdges.get(edge);
        if (bottom == null || getSurfaceView() == null) {
            return;
        }
        if (!ViewCompat.isLaidOut(this)) {
            post(() -> open(smooth, edge));
            return;
        }
        int width = bottom.getMeasuredWidth();
        moveSurface(edge == DragEdge.Left ? width : -width, smooth);
    }

    public void close(boolean smooth) {
        if (getSurfaceView() == null) {
            return;
        }
        moveSurface(0, smooth);
    }

    private void moveSurface(int offset, boolean smooth) {
        View surface = getSurfaceView();
        int left = getPaddingLeft() + offset;
        if (smooth) {
            if (mDragHelper.smoothSlideViewTo(surface, left, getPaddingTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            mDragHelper.abort();
            mOffset = offset;
            surface.offsetLeftAndRight(left - surface.getLeft());
            updateBottomViews();
            dispatchState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View surface = getSurfaceView();
        super.onLayout(changed, l, t, r, b);
        if (surface == null) {
            return;
        }
        int top = getPaddingTop();
        View left = mDragEdges.get(DragEdge.Left);
        if (left != null && left != surface) {
            left.layout(getPaddingLeft(), top, getPaddingLeft() + left.getMeasuredWidth(),
                    top + left.getMeasuredHeight());
        }
        View right = mDragEdges.get(DragEdge.Right);
        if (right != null && right != surface) {
            int end = getWidth() - getPaddingRight();
            right.layout(end - right.getMeasuredWidth(), top, end, top + right.getMeasuredHeight());
        }
        surface.offsetLeftAndRight(getPaddingLeft() + mOffset - surface.getLeft());
        updateBottomViews();
    }

    private void updateBottomViews() {
        View left = mDragEdges.get(DragEdge.Left);
        if (left != null) {
            left.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        }
        View right = mDragEdges.get(DragEdge.Right);
        if (right != null) {
            right.setVisibility(mOffset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    private void dispatchState() {
        boolean open = mOffset != 0;
        if (open == mOpen) {
            return;
        }
        mOpen = open;
        for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
            if (open) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragEdges.isEmpty()) {
            return super.onInterceptTouchEvent(ev);
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragEdges.isEmpty()) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        if (mDragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING) {
            super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            View leftView = mDragEdges.get(DragEdge.Left);
            View rightView = mDragEdges.get(DragEdge.Right);
            int max = getPaddingLeft() + (leftView == null ? 0 : leftView.getWidth());
            int min = getPaddingLeft() - (rightView == null ? 0 : rightView.getWidth());
            return Math.max(min, Math.min(max, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return getPaddingTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mOffset = left - getPaddingLeft();
            updateBottomViews();
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (state == ViewDragHelper.STATE_IDLE) {
                dispatchState();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int offset = releasedChild.getLeft() - getPaddingLeft();
            int target = 0;
            if (offset > 0) {
                int width = mDragEdges.get(DragEdge.Left).getWidth();
                // The library decides with separate fractions of the drag distance: a quarter when
                // the row was closed and three quarters when it was open. Here a single half-width
                // rule applies; with a 200 px view, a slow release at 101 px settles open and at
                // 100 px settles closed.
                if (xvel > mMinFlingVelocity || (xvel > -mMinFlingVelocity && offset > width / 2)) {
                    target = width;
                }
            } else if (offset < 0) {
                int width = mDragEdges.get(DragEdge.Right).getWidth();
                if (xvel < -mMinFlingVelocity || (xvel < mMinFlingVelocity && -offset > width / 2)) {
                    target = -width;
                }
            }
            mDragHelper.settleCapturedViewAt(getPaddingLeft() + target, getPaddingTop());
            invalidate();
        }
    }
}
