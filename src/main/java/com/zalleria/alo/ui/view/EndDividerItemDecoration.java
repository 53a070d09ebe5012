/*
 * Paints the divider drawable below the adapter's final item, and only while that row is attached
 * as a child of the RecyclerView. Rows scrolled off screen or not yet laid out draw nothing.
 */
package com.zalleria.alo.ui.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalleria.alo.R;

/**
 * Draws the list divider under the last item of the adapter, once it is on screen. Added next
 * to a decoration that divides the rows between each other.
 */
public class EndDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public EndDividerItemDecoration(Resources res) {
        mDivider = res.getDrawable(R.drawable.default_user_list);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        // With no adapter or an empty one there is no last row, and lastPosition would otherwise
        // be -1.
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        final int lastPosition = adapter.getItemCount() - 1;
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Compares layout positions, so with 10 items only the child at position 9 passes and
            // every other attached child is skipped.
            if (parent.getChildLayoutPosition(child) != lastPosition) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same placement as the row divider: below the child and its bottom margin, as tall as
            // the drawable.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
