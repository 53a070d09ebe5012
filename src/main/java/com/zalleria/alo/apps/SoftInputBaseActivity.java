/*
 * Tracks whether the soft keyboard is open by comparing the screen height with the layout height
 * reported through onDisplayHeightChanged. It keeps the last estimated keyboard height and tells
 * registered ImeStateObservers only when the open state flips. Subclass activities inherit this as
 * their ImeUtil.ImeStateHost.
 */
package com.zalleria.alo.apps;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.zalleria.alo.R;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.ImeUtil;

import java.util.HashSet;
import java.util.Set;

public abstract class SoftInputBaseActivity extends AppCompatActivity implements ImeUtil.ImeStateHost {

    /**
     * A HashSet, so registering the same observer twice keeps one entry; the order in which
     * observers are notified is not defined.
     */
    private final Set<ImeUtil.ImeStateObserver> mImeStateObservers = new HashSet<ImeUtil.ImeStateObserver>();

    private boolean hasActionBar;
    private int mLastScreenHeight;
    private boolean mImeOpen;
    private int mKeyboardHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate mDelegate = getDelegate();
        hasActionBar = mDelegate.hasWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);

        // Until the first measurement, the keyboard height is the keyboard_height dimension
        // resource.
        mKeyboardHeight = (int) getBaseContext().getResources().getDimension(R.dimen.keyboard_height);
    }

    @Override
    public void onDisplayHeightChanged(int height) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // When the screen height differs from the last one seen, as on the first call or after a
        // rotation, the call only records it. The keyboard state is computed on the next call with
        // the same screen height.
        if (screenHeight != mLastScreenHeight) {
            mLastScreenHeight = screenHeight;
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            // A visible action bar is taken off the screen height because the reported layout
            // height does not include it.
            screenHeight -= actionBar.getHeight();
        }
        // The reported height is a MeasureSpec, so getSize removes the mode bits before comparing.
        int displayHeight = View.MeasureSpec.getSize(height);
        final boolean imeWasOpen = mImeOpen;
        // Example: screen 1920 minus action bar 168 gives 1752; a layout height of 1000 gives 752,
        // which is over 100, so the keyboard counts as open. A layout height of 1700 gives 52,
        // which counts as closed.
        mKeyboardHeight = screenHeight - displayHeight;
        mImeOpen = mKeyboardHeight > 100;

        AppLog.d("[ALO]", getLocalClassName() + ".onDisplayHeightChanged" +
                " imeWasOpen: " + imeWasOpen + " mImeOpen: " + mImeOpen +
                " screenHeight: " + screenHeight + " height: " + displayHeight);
        // IME open state has changed, notify any observers.
        if (imeWasOpen != mImeOpen) {
            for (ImeUtil.ImeStateObserver observer : mImeStateObservers) {
                observer.onImeStateChanged(mImeOpen);
            }
        }
    }

    @Override
    public void registerImeStateObserver(ImeUtil.ImeStateObserver observer) {
        mImeStateObservers.add(observer);
    }

    @Override
    public void unregisterImeStateObserver(ImeUtil.ImeStateObserver observer) {
        mImeStateObservers.remove(observer);
    }

    @Override
    public boolean isImeOpen() {
        return mImeOpen;
    }

    public int getKeyboardHeight() {
        return mKeyboardHeight;
    }
}
