// Stand-in for com.daimajia.swipe (AndroidSwipeLayout): a SwipeListener with empty callbacks.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
