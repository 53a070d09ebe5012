package com.zalleria.alo.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for pager pages that build their own view. The view is made by createView the first time
 * getView is called and kept until destroyView. The view hierarchy state is saved when the view is
 * destroyed and applied again when it is created anew.
 */
public abstract class BasePagerViewHolder implements PagerViewHolder {
    private static final String KEY_VIEW_STATE = "view_state";

    protected View mView;
    protected Parcelable mSavedState;

    public BasePagerViewHolder() {
    }

    @Override
    public View getView(ViewGroup container) {
        if (mView == null) {
            mView = createView(container);
            // State held from an earlier view (or given by restoreState) goes to the new view.
            if (mView != null && mSavedState != null) {
                restoreState(mSavedState);
            }
        }
        return mView;
    }

    @Override
    public View destroyView() {
        mSavedState = saveState();
        View view = mView;
        mView = null;
        return view;
    }

    @Override
    public Parcelable saveState() {
        // Without a live view, the last held state is returned.
        if (mView == null) {
            return mSavedState;
        }
        SparseArray<Parcelable> container = new SparseArray<Parcelable>();
        mView.saveHierarchyState(container);
        Bundle state = new Bundle();
        state.putSparseParcelableArray(KEY_VIEW_STATE, container);
        return state;
    }

    @Override
    public void restoreState(Parcelable state) {
        // A null state is ignored. Without a live view the state is held until getView makes one.
        if (state == null) {
            return;
        }
        mSavedState = state;
        if (mView != null && state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(getClass().getClassLoader());
            SparseArray<Parcelable> container = bundle.getSparseParcelableArray(KEY_VIEW_STATE);
            if (container != null) {
                mView.restoreHierarchyState(container);
            }
            mSavedState = null;
        }
    }

    @Override
    public void resetState() {
        mSavedState = null;
    }

    /**
     * Builds the page view.
     *
     * @param container The pager the view goes into.
     * @return The view, or null when there is none.
     */
    protected abstract View createView(ViewGroup container);
}
