/*
 * Page animator that slides a target along the bottom of a parent with an overshooting ease. A
 * call at fraction zero or less fixes the travel range from the parent's and the view's measured
 * heights, and later fractions and snap move the evaluator within that range.
 */
package com.zalleria.alo.ui.view;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class TabBarPagerAnimator extends PageAnimator {
    private HeightEvaluator mEvaluator;
    private TimeInterpolator mInterpolator;
    private View mParent;

    private int mHeight;
    private int mStartY;
    private int mEndY;

    public TabBarPagerAnimator(int position, View parent, View target) {
        super(position);
        mEvaluator = new HeightEvaluator(target);
        mInterpolator = new OvershootInterpolator(3f);
        mParent = parent;
    }

    @Override
    public void evaluate(View view, float fraction) {
        if (fraction <= 0) {
            if (mHeight <= 0) {
                mHeight = view.getMeasuredHeight();
            }
            // Example: a 1920 px parent and a 168 px view give start 1752 and end 1920, so the end
            // always equals the parent's height. The view height is kept once it is first
            // positive.
            mStartY = mParent.getMeasuredHeight() - mHeight;
            mEndY = mStartY + mHeight;
        } else {
            if (mInterpolator != null) {
                // With tension 3 the eased fraction passes 1 before settling, so values briefly go
                // beyond mEndY.
                fraction = mInterpolator.getInterpolation(fraction);
            }
            mEvaluator.evaluate(fraction, mStartY, mEndY);
        }
    }

    @Override
    public void snap(int position) {
        // Positions other than 0 and 1 are ignored, and before the first zero-fraction call both
        // bounds are still 0.
        if (position == 0) {
            mEvaluator.evaluate(0f, mStartY, mEndY);
        } else if (position == 1) {
            mEvaluator.evaluate(1f, mStartY, mEndY);
        }
    }
}
