/*
 * Shows and hides the soft keyboard through the system InputMethodManager, reached through a
 * lazily created shared instance that can be replaced, plus a static hide helper. The two nested
 * interfaces declare an observer of keyboard open or closed changes and a host that reports
 * display height, keeps observers and answers whether the keyboard is open.
 */
package com.zalleria.alo.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ImeUtil {
    public static interface ImeStateObserver {
        void onImeStateChanged(boolean isOpen);
    }

    public static interface ImeStateHost {
        void onDisplayHeightChanged(int displayHeight);
        void registerImeStateObserver(ImeStateObserver observer);
        void unregisterImeStateObserver(ImeStateObserver observer);
        boolean isImeOpen();
    }

    /**
     * volatile so that the double-checked null test in get sees a fully built instance, whether
     * another thread or set wrote it.
     */
    private static volatile ImeUtil sInstance;

    public static void set(ImeUtil instance) {
        sInstance = instance;
    }

    public static void clearInstance() {
        sInstance = null;
    }

    /**
     * Returns the instance given to set, if there is one; otherwise creates one under the class
     * lock, and creates it again after clearInstance.
     */
    public static ImeUtil get() {
        if (sInstance == null) {
            synchronized (ImeUtil.class) {
                if (sInstance == null) {
                    sInstance = new ImeUtil();
                }
            }
        }
        return sInstance;
    }

    public void hideImeKeyboard(final Context context, final View focusedChild) {
        Assert.notNull(context);
        Assert.notNull(focusedChild);
        final InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(focusedChild.getWindowToken(), 0);
        }
    }

    public void showImeKeyboard(final Context context, final View focusedChild) {
        Assert.notNull(context);
        Assert.notNull(focusedChild);
        final InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // Focus is requested first because showSoftInput acts for the view that currently has
            // focus.
            focusedChild.requestFocus();
            inputManager.showSoftInput(focusedChild, 0);
        }
    }

    /**
     * 키보드 숨김
     * @param context
     * @param view
     */
    public static void hideSoftInput(Context context, View view) {
        // Static form of hideImeKeyboard that needs no shared instance and passes the same zero
        // flags.
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
