/*
 * Draws horizontal dividers under the visible rows of a RecyclerView after the rows themselves are
 * drawn. When the adapter is a FriendSectionedAdapter, each row's divider is picked from the view
 * types of that row and the next one, so rows of type 1 and rows directly above them get the
 * header divider and other type 0 rows get the default one. Any other adapter gets the default
 * divider under every row.
 */
package com.zalleria.alo.ui.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalleria.alo.R;
import com.zalleria.alo.ui.adapter.FriendSectionedAdapter;

/**
 * ItemDecoration implementation that applies section header(Divider) to another RecyclerView.
 * <p/>
 * Use this decoration with a RecyclerView.
 */
public class SectionedDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private Drawable mHeaderDivider;

    /**
     * Both drawables are loaded once and reused for every draw, and their intrinsic heights set
     * the divider thickness.
     */
    public SectionedDividerItemDecoration(Resources res) {
        mDivider = res.getDrawable(R.drawable.default_user_list);
        mHeaderDivider = res.getDrawable(R.drawable.divider_default);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the parent's width inside its horizontal padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        boolean isSectioned = false;
        if (parent.getAdapter() instanceof FriendSectionedAdapter) {
            isSectioned = true;
        }
        if (isSectioned) {
            FriendSectionedAdapter adapter = (FriendSectionedAdapter) parent.getAdapter();
            // Stops before the last attached child, so the bottom visible row gets no divider.
            for (int i = 0; i < childCount -1; i++) {
                final View child = parent.getChildAt(i);
                final int itemPosition = parent.getChildLayoutPosition(child);
                final int currentItemSectionViewType = adapter.getItemViewType(itemPosition);
                final int nextItemSectionViewType = adapter.getItemViewType(itemPosition + 1);
                // A row followed by a section header gets the header divider
                final int viewType = nextItemSectionViewType == 1
                        ? nextItemSectionViewType : currentItemSectionViewType;
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the child's bottom margin and is as tall as the
                // chosen drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom;

                Drawable divider = null;
                // Example: a type 0 row followed by a type 1 row resolves to 1 and gets the header
                // divider; a type 1 row followed by a type 0 row also resolves to 1; two type 0
                // rows in a row give the default divider. Any type other than 0 or 1 draws
                // nothing.
                switch (viewType) {
                    case 0:
                        bottom = top + mDivider.getIntrinsicHeight();
                        divider = mDivider;
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                        break;
                    case 1:
                        bottom = top + mHeaderDivider.getIntrinsicHeight();
                        divider = mHeaderDivider;
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                        break;
                }
            }
        } else {
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
