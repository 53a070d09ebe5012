/*
 * Base for chat pages in a pager, keeping the context and fragment manager given at construction
 * and requiring subclasses to react when their page becomes selected or unselected.
 */
package com.zalleria.alo.ui;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

public abstract class ChatPagerViewHolder extends BasePagerViewHolder implements PagerTypeViewHolder {
    /**
     * The constants are not declared in value order: ready chat is 0, live chat root is 1 and live
     * chat is 2.
     */
    public static final int PAGE_TYPE_LIVE_CHAT = 2;
    public static final int PAGE_TYPE_READY_CHAT = 0;
    public static final int PAGE_TYPE_LIVE_CHAT_ROOT = 1;

    private Context mContext;
    private FragmentManager mFragmentManager;

    public ChatPagerViewHolder(Context context, FragmentManager fragmentManager) {
        super();
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    public Context getContext() {
        return mContext;
    }

    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }

    public abstract void onPagerChildSelected();
    public abstract void onPagerChildUnselected();
}
