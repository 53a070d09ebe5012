package com.zalleria.alo.ui.event;

/**
 * Asks the activity to show a new action bar title.
 */
public class ActionBarTitleEvent {
    private String mTitle;

    public ActionBarTitleEvent(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
