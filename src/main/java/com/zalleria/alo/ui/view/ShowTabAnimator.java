/*
 * Page animator that shrinks a view as a page transition advances: a call at fraction zero or less
 * records the view's measured height, and later calls ease the fraction with accelerate-decelerate
 * timing and drive a height evaluator from that height down to 0. snap does nothing.
 */
package com.zalleria.alo.ui.view;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ShowTabAnimator extends PageAnimator {
    private HeightEvaluator mEvaluator;
    private int mHeight;
    private TimeInterpolator mInterpolator;

    public ShowTabAnimator(int position, View view) {
        super(position);
        mEvaluator = new HeightEvaluator(view);
        mInterpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    public void evaluate(View view, float fraction) {
        if (fraction <= 0f) {
            // Capture the view's height at the start of the transition
            mHeight = view.getMeasuredHeight();
        } else {
            // Once the evaluator reports 0, no further updates are made.
            if (mEvaluator.current() == 0) {
                return;
            }
            if (mInterpolator != null) {
                fraction = mInterpolator.getInterpolation(fraction);
            }
            mEvaluator.evaluate(fraction, mHeight, 0);
        }
    }

    @Override
    public void snap(int position) {

    }
}
