package com.zalleria.alo.ui.view;

import android.view.View;

/**
 * One animation step of a ViewPagerAnimator, bound to the page position it runs for.
 */
public abstract class PageAnimator {
    protected int mPosition;

    public PageAnimator(int position) {
        mPosition = position;
    }

    /**
     * Called while the page at mPosition scrolls, with its scroll offset (0..1).
     */
    public abstract void evaluate(View view, float fraction);

    /**
     * Moves the target straight to one end state once the scrolling stopped.
     */
    public abstract void snap(int position);
}
