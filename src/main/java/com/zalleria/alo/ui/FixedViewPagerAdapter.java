/*
 * Serves a fixed set of PagerViewHolder pages to a ViewPager: instantiateItem asks the holder at
 * the RTL-mapped position for its view, tags the view with that holder and adds it. destroyItem
 * takes the view back from the holder and removes it. saveState and restoreState go over every
 * holder, so holders keep their state across view destruction.
 */
package com.zalleria.alo.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zalleria.alo.manager.AndroidContext;

/**
 * A PagerAdapter over a fixed array of view holders. Each page is the holder's view; the holder
 * itself is the page object. In RTL mode the positions run from the end of the array.
 */
public class FixedViewPagerAdapter<T extends PagerViewHolder> extends PagerAdapter {

    protected final T[] mViewHolders;

    public FixedViewPagerAdapter(T[] viewHolders) {
        mViewHolders = viewHolders;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T viewHolder = getViewHolder(position);
        View view = viewHolder.getView(container);
        // A holder without a view gives a null page object, and nothing is added to the container.
        if (view == null) {
            return null;
        }
        // isViewFromObject compares this tag with the returned holder, so the pager can match the
        // view to its page.
        view.setTag(viewHolder);
        container.addView(view);
        return viewHolder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        T viewHolder = getViewHolder(position);
        View view = viewHolder.destroyView();
        if (view != null) {
            container.removeView(view);
        }
    }

    @Override
    public int getCount() {
        return mViewHolders.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This is reference equality, so the tag must be the same holder object that
        // instantiateItem returned.
        return view.getTag() == object;
    }

    public T getViewHolder(int position) {
        return getViewHolder(position, true);
    }

    public T getViewHolder(int position, boolean rtl) {
        // With rtl false the position indexes the array as is; in RTL mode with four holders,
        // position 0 maps to index 3.
        return mViewHolders[rtl ? getRtlPosition(position) : position];
    }

    @Override
    public Parcelable saveState() {
        // Pages out of the pager's reach are destroyed, so every holder's state is saved here.
        Bundle bundle = new Bundle(AndroidContext.instance().getApplication().getClassLoader());
        for (int i = 0; i < mViewHolders.length; i++) {
            // The key and the holder go through the same RTL mapping as in restoreState, so each
            // state returns to its holder while the mode is unchanged.
            bundle.putParcelable(getInstanceStateKeyForPage(i), getViewHolder(i).saveState());
        }
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(AndroidContext.instance().getApplication().getClassLoader());
            for (int i = 0; i < mViewHolders.length; i++) {
                Parcelable childState = bundle.getParcelable(getInstanceStateKeyForPage(i));
                getViewHolder(i).restoreState(childState);
            }
        } else {
            // A state that is not a Bundle is passed to the base adapter.
            super.restoreState(state, loader);
        }
    }

    public void resetState() {
        for (int i = 0; i < mViewHolders.length; i++) {
            getViewHolder(i).resetState();
        }
    }

    protected int getRtlPosition(int position) {
        if (AndroidContext.instance().isRtlMode()) {
            return mViewHolders.length - 1 - position;
        }
        return position;
    }

    private String getInstanceStateKeyForPage(int position) {
        return getViewHolder(position).getClass().getCanonicalName() + "_savedstate_" + position;
    }
}
