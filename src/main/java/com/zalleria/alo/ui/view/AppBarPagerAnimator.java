/*
 * Moves a view upward as a pager page scrolls. An overshooting interpolation of the offset is fed
 * to HeightEvaluator, ranging from 0 to minus the view's height.
 */
package com.zalleria.alo.ui.view;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class AppBarPagerAnimator extends PageAnimator{


    private HeightEvaluator mEvaluator;
    private TimeInterpolator mInterpolator;

    private int mStartY;
    private int mEndY;
    private int mHeight;

    public AppBarPagerAnimator(int tag, View view){
        super(tag);
        mEvaluator = new HeightEvaluator(view);
        mInterpolator = new OvershootInterpolator(3);

    }

    @Override
    public void evaluate(View view, float offset) {
        // A zero or negative offset resets the range. The height is measured once and cached for
        // later resets.
        if(offset <= 0){
            if(mHeight <= 0) mHeight = view.getMeasuredHeight();
            mStartY = 0;
            mEndY = -mHeight;
            return;
        }

        float value;
        if(mInterpolator != null){
            value = mInterpolator.getInterpolation(offset);
        } else {
            value = offset;
        }

        mEvaluator.evaluate(value, mStartY, mEndY);
    }

    @Override
    public void snap(int endTag) {
        // Tag 0 snaps to the start value and tag 1 to the end value; any other tag does nothing.
        if(endTag == 0){
            mEvaluator.evaluate(0.f, mStartY, mEndY);
        } else if(endTag == 1){
            mEvaluator.evaluate(1.f, mStartY, mEndY);
        }
    }
}
