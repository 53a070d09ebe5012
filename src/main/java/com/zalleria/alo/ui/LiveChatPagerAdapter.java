/*
 * Pager adapter over a fixed array of live chat pager children, handing the array straight to
 * PagerViewAdapter.
 */
package com.zalleria.alo.ui;

public class LiveChatPagerAdapter extends PagerViewAdapter<LiveChatPagerChild> {

    public LiveChatPagerAdapter(LiveChatPagerChild[] holders) {
        super(holders);
    }
}
