/*
 * Base for header pager pages that keeps the fragment manager passed at construction and exposes
 * it to subclasses.
 */
package com.zalleria.alo.ui;

import androidx.fragment.app.FragmentManager;

public abstract class HeaderPagerViewHolder extends BasePagerViewHolder implements PagerTitleViewHolder {
    private FragmentManager mFragmentManager;

    public HeaderPagerViewHolder(FragmentManager fragmentManager) {
        super();
        mFragmentManager = fragmentManager;
    }
    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }
}
