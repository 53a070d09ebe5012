/*
 * Scroll position and underline follow the pager through three owner-relayed calls. onPageScrolled
 * moves both on every pager frame. onPageSelected moves them only while the pager is idle, using
 * the state recorded by onPageScrollStateChanged. The strip's mPosition and mOffset are written
 * here and read back by TabStrip.onDraw, so the underline and the scroll always use the same
 * position and fraction.
 */
package com.zalleria.alo.ui.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Scrollable strip of chooser tab buttons that follows a ViewPager. The owner forwards the pager's
 * page change calls. The tab at the selected page is scrolled into view, and an underline can mark
 * it. Tab i is page i.
 */
public class TabViewHost extends HorizontalScrollView {
    private static final int UNDERLINE_HEIGHT_DP = 2;

    private final TabStrip mTabStrip;
    /**
     * Starts at 0, which is ViewPager.SCROLL_STATE_IDLE, so onPageSelected moves the strip until
     * the owner relays a drag or settle state.
     */
    private int mScrollState;

    public TabViewHost(Context context) {
        this(context, null);
    }

    public TabViewHost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabViewHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the strip to the view's width when the tabs together are
        // narrower than the view.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setSelectedUnderlineEnabled(boolean enabled) {
        mTabStrip.mUnderlineEnabled = enabled;
        mTabStrip.invalidate();
    }

    public void addTab(ImageButton tab) {
        mTabStrip.addView(tab);
    }

    public void clearAllTab() {
        mTabStrip.removeAllViews();
        // Resets the underline to the first tab, so a stale index from the old tab set is not
        // drawn once new tabs are added.
        mTabStrip.mPosition = 0;
        mTabStrip.mOffset = 0f;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps getChildAt in scrollToTab and the strip from being given a page that has no tab.
        if (position < 0 || position >= mTabStrip.getChildCount()) {
            return;
        }
        mTabStrip.onPageScrolled(position, positionOffset);
        scrollToTab(position, positionOffset);
    }

    public void onPageSelected(int position) {
        if (position < 0 || position >= mTabStrip.getChildCount()) {
            return;
        }
        // While the user drags, onPageScrolled already moves the strip.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mTabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }
    }

    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
    }

    /**
     * Scrolls so that the tab at position (moved on by offset towards the next tab) is centred as
     * far as the strip allows.
     */
    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        int left = tab.getLeft();
        int width = tab.getWidth();
        // Position and width are blended towards the next tab. Example: tab left 100, width 80;
        // next left 180, width 120; offset 0.5 gives left 140 and width 100, a centre at 190, so a
        // 300-wide host scrolls to 40.
        View next = position + 1 < mTabStrip.getChildCount() ? mTabStrip.getChildAt(position + 1) : null;
        if (next != null) {
            left += (int) ((next.getLeft() - tab.getLeft()) * offset);
            width += (int) ((next.getWidth() - width) * offset);
        }
        scrollTo(left + width / 2 - getWidth() / 2, 0);
    }

    /**
     * The row of tabs; it draws the underline below the selected tab.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mUnderlinePaint = new Paint();
        private final int mUnderlineHeight;
        boolean mUnderlineEnabled = true;
        int mPosition;
        float mOffset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            // Two dp in pixels, truncated; at density 3 this is 6.
            mUnderlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    UNDERLINE_HEIGHT_DP, context.getResources().getDisplayMetrics());
            TypedValue value = new TypedValue();
            // When the theme has no accent colour, the paint keeps its default colour.
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
                mUnderlinePaint.setColor(value.data);
            }
        }

        void onPageScrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Guards against a position left over after tabs were removed, since getChildAt would
            // then return null.
            if (!mUnderlineEnabled || mPosition >= getChildCount()) {
                return;
            }
            View tab = getChildAt(mPosition);
            int left = tab.getLeft();
            int right = tab.getRight();
            // Both edges slide towards the next tab by the offset fraction, so the underline grows
            // or shrinks to the next tab's width mid-swipe.
            if (mOffset > 0f && mPosition + 1 < getChildCount()) {
                View next = getChildAt(mPosition + 1);
                left = (int) (left + (next.getLeft() - left) * mOffset);
                right = (int) (right + (next.getRight() - right) * mOffset);
            }
            canvas.drawRect(left, getHeight() - mUnderlineHeight, right, getHeight(), mUnderlinePaint);
        }
    }
}
