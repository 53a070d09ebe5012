/*
 * Serves a fixed array of already-built fragments through FragmentStatePagerAdapter: the page
 * count is the array length, and each position returns the fragment at that index.
 */
package com.zalleria.alo.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalleria.alo.R;

public class HeaderPagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    private Fragment[] mFragments;

    public HeaderPagerAdapter(Context context, FragmentManager fragmentManager, Fragment[] fragments) {
        super(fragmentManager);
        mContext = context;
        mFragments = fragments;
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles exist only for positions 0 to 3; a fifth or later fragment gets a null title.
        switch (position) {
            case 0:
                return mContext.getString(R.string.friend);
            case 1:
                return mContext.getString(R.string.history);
            case 2:
                return mContext.getString(R.string.discover);
            case 3:
                return mContext.getString(R.string.more);
        }

        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance instead of creating one; a position outside the array throws
        // ArrayIndexOutOfBoundsException.
        return mFragments[position];
    }
}
