/*
 * Groups PageAnimator objects by the page position they declare and forwards scroll progress and
 * snap offsets to every animator registered for one position. All animators act on the single view
 * given to the constructor.
 */
package com.zalleria.alo.ui.view;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPagerAnimator {
    private View mView;
    private HashMap<Integer, ArrayList<PageAnimator>> mPageAnimatorMap = new HashMap<>();

    public ViewPagerAnimator(View view) {
        mView = view;
    }

    public void addPageAnimator(PageAnimator animator) {
        // Several animators may share a position; each new one is appended to that position's
        // list.
        ArrayList<PageAnimator> l = mPageAnimatorMap.get(animator.mPosition);
        if (l == null) {
            l = new ArrayList<>();
        }

        l.add(animator);

        mPageAnimatorMap.put(animator.mPosition, l);
    }

    /**
     * Positions with no registered animators are ignored, and each animator for the position
     * receives the shared view and the same offset.
     */
    public void applyEvaluate(int position, float positionOffset) {
        ArrayList<PageAnimator> l = mPageAnimatorMap.get(position);
        if (l == null) {
            return;
        }

        for (PageAnimator animator : l) {
            animator.evaluate(mView, positionOffset);
        }
    }

    /**
     * Only the animators at this position are snapped; other positions are left untouched.
     */
    public void snap(int position, int offsetPixels) {
        ArrayList<PageAnimator> l = mPageAnimatorMap.get(position);
        if (l == null) {
            return;
        }

        for (PageAnimator animator : l) {
            animator.snap(offsetPixels);
        }
    }
}
