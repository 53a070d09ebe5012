/*
 * Holds one pager page's fragment together with a saved Parcelable, so state survives the fragment
 * being recreated. saveState pulls state from the fragment when it implements
 * PersistentInstanceState, restoreState keeps a non-null state and pushes it into the current
 * fragment, and create builds a new fragment through onCreate and then applies any held state.
 */
package com.zalleria.alo.ui;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BasePagerFragmentHolder implements PagerFragmentHolder {
    protected Parcelable mSavedState;
    protected Fragment mFragment;

    @Override
    public Parcelable saveState() {
        // When the fragment is absent or not PersistentInstanceState, the last held state is
        // returned unchanged.
        savePendingState();
        return mSavedState;
    }

    @Override
    public void restoreState(Parcelable savedState) {
        // A null argument is ignored and leaves the held state in place; resetState is the path
        // that clears it.
        if (savedState != null) {
            mSavedState = savedState;
            restorePendingState();
        }
    }

    @Override
    public void resetState() {
        mSavedState = null;
        if (mFragment != null && mFragment instanceof PersistentInstanceState) {
            ((PersistentInstanceState) mFragment).resetState();
        }
    }

    public Fragment getFragment(ViewGroup parentView) {
        return mFragment;
    }

    public abstract Fragment onCreate();

    @Override
    public Fragment create() {
        // Replaces the previous fragment reference without saving it, so the old fragment's state
        // carries over only if saveState ran before.
        mFragment = onCreate();
        restorePendingState();

        return mFragment;
    }

    private void savePendingState() {
        if (mFragment != null && mFragment instanceof PersistentInstanceState) {
            mSavedState = ((PersistentInstanceState) mFragment).saveState();
        }
    }

    private void restorePendingState() {
        if (mFragment == null) {
            return;
        }

        if (mFragment instanceof PersistentInstanceState) {
            if (mSavedState != null) {
                ((PersistentInstanceState) mFragment).restoreState(mSavedState);
            }
        }
    }
}
