/*
 * Floating action button that keeps a checked flag and exposes it as the state_checked drawable
 * state, so state-list drawables can show a checked look. Changing the flag refreshes the drawable
 * state, which rebuilds it through onCreateDrawableState.
 */
package com.zalleria.alo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.github.clans.fab.FloatingActionButton;

public class ToggleFabButton extends FloatingActionButton implements Checkable {

    public ToggleFabButton(Context context) {
        super(context);
    }

    public ToggleFabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleFabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;

    @Override
    public void setChecked(boolean checked) {
        this.mChecked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return this.mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so there is room to merge the checked state into the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
