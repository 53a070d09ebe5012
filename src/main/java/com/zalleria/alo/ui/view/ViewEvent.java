/*
 * Holds the view an event came from and exposes it through view().
 */
package com.zalleria.alo.ui.view;

import android.view.View;

public abstract class ViewEvent<T extends View> {
    private final T view;

    protected ViewEvent(T view) {
        this.view = view;
    }

    public T view() {
        return view;
    }
}
