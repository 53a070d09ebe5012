package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that asks a callback, on every touch, whether swiping is allowed right now.
 */
public class PagingEventAwareViewPager extends ViewPager {

    public interface PagingCallback {
        boolean isPagingEnabled();
    }

    private PagingCallback mPagingCallback;

    public PagingEventAwareViewPager(Context context) {
        super(context);
    }

    public PagingEventAwareViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingCallback(PagingCallback callback) {
        mPagingCallback = callback;
    }

    private boolean isPagingEnabled() {
        // Without a callback the pager swipes like a plain ViewPager.
        return mPagingCallback == null || mPagingCallback.isPagingEnabled();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isPagingEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isPagingEnabled() && super.onTouchEvent(ev);
    }
}
