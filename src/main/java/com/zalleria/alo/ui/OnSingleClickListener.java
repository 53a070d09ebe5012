package com.zalleria.alo.ui;

import android.view.View;

/**
 * Drops any click that comes less than 500 ms after the previous click on this listener.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final String TAG = OnSingleClickListener.class.getSimpleName();

    // 500ms
    private static final long MIN_DELAY_MS = 500;
    // Intentionally bogus default value (older than MIN_DELAY_MS).
    private long mLastClickTime;

    @Override
    public final void onClick(View v) {
        // Check last click time elapsed from now exceeds MIN_DELAY_MS.
        long previousClickTime = mLastClickTime;
        // The timestamp is updated even for dropped clicks. With taps at 0, 400 and 800 ms only
        // the first fires, because each gap is measured from the previous tap.
        mLastClickTime = System.currentTimeMillis();
        if (mLastClickTime - previousClickTime < MIN_DELAY_MS) {
            return;
        }
        onSingleClick(v);
    }

    /**
     * Similar to View.OnClickListener#onClick except it only triggers when at least
     * MIN_DELAY_MS has elapsed since the previous click.
     * @param v the view on which the user clicked
     */
    public abstract void onSingleClick(View v);

    /**
     * Helper method that converts View.OnClickListener to OnSingleClickListener.
     * basically adds a time checker inside the click event.
     *
     * @param clickListener source View.OnClickListener to be converted
     * @return OnSingleClickListener that holds the source clickListener.
     */
    public static View.OnClickListener wrap(final View.OnClickListener clickListener) {
        // Each wrap call has its own timestamp, so separately wrapped listeners do not throttle
        // each other.
        return new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                clickListener.onClick(v);
            }
        };
    }

}
