// Stand-in for com.daimajia.swipe (AndroidSwipeLayout): keeps the open row of a
// RecyclerSwipeAdapter (one at a time). bindView ties a row's SwipeLayout to its position and
// shows it open or closed as that position was left, so recycled views do not carry another
// row's state.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The library's manager also has a Multiple mode, set through setMode, in which several rows stay
 * open, plus openItem and closeAllItems calls. This stub always keeps only one row open.
 */
public class SwipeItemRecyclerMangerImpl {
    private final RecyclerSwipeAdapter<?> mAdapter;
    private final Map<SwipeLayout, int[]> mPositions = new WeakHashMap<>();
    private int mOpenPosition = -1;
    private SwipeLayout.DragEdge mOpenEdge;

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        mAdapter = adapter;
    }

    public void bindView(View view, int position) {
        int resId = mAdapter.getSwipeLayoutResourceId(position);
        final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(resId);
        if (swipeLayout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        int[] holder = mPositions.get(swipeLayout);
        if (holder == null) {
            final int[] boundPosition = new int[] {position};
            mPositions.put(swipeLayout, boundPosition);
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    mOpenPosition = boundPosition[0];
                    View surface = layout.getSurfaceView();
                    mOpenEdge = surface.getLeft() > layout.getPaddingLeft()
                            ? SwipeLayout.DragEdge.Left : SwipeLayout.DragEdge.Right;
                    for (SwipeLayout other : mPositions.keySet()) {
                        if (other != layout) {
                            other.close(true);
                        }
                    }
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    if (mOpenPosition == boundPosition[0]) {
                        mOpenPosition = -1;
                    }
                }
            });
        } else {
            holder[0] = position;
        }
        if (position == mOpenPosition) {
            swipeLayout.open(false, mOpenEdge);
        } else {
            swipeLayout.close(false);
        }
    }
}
