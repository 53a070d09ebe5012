package com.zalleria.alo.ui.view;

import android.view.View;

/**
 * Places a view at a Y position between a start and an end value.
 */
public class HeightEvaluator {
    private View mView;

    public HeightEvaluator(View view) {
        mView = view;
    }

    /**
     * Sets the view's Y to start + fraction * (end - start) and returns it. Fractions outside
     * 0..1 (an overshoot) go past the end.
     */
    public int evaluate(float fraction, int start, int end) {
        int value = (int) (start + fraction * (end - start));
        mView.setY(value);
        return value;
    }

    public int current() {
        return (int) mView.getY();
    }
}
