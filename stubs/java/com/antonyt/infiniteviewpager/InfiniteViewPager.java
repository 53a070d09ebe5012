// Stand-in for com.antonyt.infiniteviewpager (InfiniteViewPager): a ViewPager over an
// InfinitePagerAdapter. Its current item is the wrapped page (0 .. real count - 1); it starts in
// the middle of the endless run so it can be swiped both ways. getOffsetItem/setOffsetItem read
// and set the raw position in the endless run, so stepping it by one always moves forward.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int realCount = getRealCount();
        if (realCount == 0) {
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        super.setCurrentItem(getOffsetAmount() + (item % realCount), smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        int realCount = getRealCount();
        if (realCount == 0) {
            return super.getCurrentItem();
        }
        return super.getCurrentItem() % realCount;
    }

    /** The raw position in the endless run of pages. */
    public int getOffsetItem() {
        return super.getCurrentItem();
    }

    /** Moves to a raw position in the endless run of pages. */
    public void setOffsetItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) adapter).getRealCount();
        }
        return 0;
    }

    private int getOffsetAmount() {
        return getRealCount() * 100;
    }
}
