package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root FrameLayout that shows every touch passing through it to an event listener before its
 * children get it. The listener can steal the gesture by returning true.
 */
public class EventRootLayout extends FrameLayout {

    /**
     * Default listener that lets every touch through. Subclasses override what they need.
     */
    public static class SimpleEventListener {
        /**
         * @param event       the touch passing through the root
         * @param intercepted what the FrameLayout itself decided for this touch
         * @param distanceX   X distance from the last ACTION_DOWN
         * @param distanceY   Y distance from the last ACTION_DOWN
         * @return true to intercept the touch
         */
        public boolean onInterceptTouchEvent(MotionEvent event, boolean intercepted, float distanceX, float distanceY) {
            return false;
        }
    }

    private SimpleEventListener mEventListener;
    private float mDownX;
    private float mDownY;

    public EventRootLayout(Context context) {
        super(context);
    }

    public EventRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventRootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEventListener(SimpleEventListener listener) {
        mEventListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }

        if (mEventListener != null) {
            float distanceX = ev.getX() - mDownX;
            float distanceY = ev.getY() - mDownY;
            return mEventListener.onInterceptTouchEvent(ev, intercepted, distanceX, distanceY) || intercepted;
        }
        return intercepted;
    }
}
