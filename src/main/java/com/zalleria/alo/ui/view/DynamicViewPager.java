package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * ViewPager whose swiping can be switched off and whose scrolling drives a set of
 * ViewPagerAnimators (for example the app bar and tab bar sliding away while the pager moves).
 */
public class DynamicViewPager extends ViewPager {
    private ArrayList<ViewPagerAnimator> mAnimators = new ArrayList<>();
    private boolean mPagingEnabled = true;

    public DynamicViewPager(Context context) {
        super(context);
    }

    public DynamicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAnimator(ViewPagerAnimator animator) {
        mAnimators.add(animator);
    }

    public ArrayList<ViewPagerAnimator> getAnimators() {
        return mAnimators;
    }

    /**
     * While disabled, swipes are ignored; setCurrentItem still changes the page.
     */
    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    /**
     * Runs every animator registered for position with the given offset (0..1), as if the pager
     * had scrolled there.
     */
    public void menuAnimation(int position, float positionOffset) {
        for (ViewPagerAnimator animator : mAnimators) {
            animator.applyEvaluate(position, positionOffset);
        }
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        menuAnimation(position, offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
