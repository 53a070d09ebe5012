/*
 * Pager adapter built from a fixed array of chat pager holders.
 */
package com.zalleria.alo.ui;

public class VideoChatPagerAdapter extends PagerViewAdapter<ChatPagerViewHolder> {

    public VideoChatPagerAdapter(ChatPagerViewHolder[] holders) {
        super(holders);
    }
}
