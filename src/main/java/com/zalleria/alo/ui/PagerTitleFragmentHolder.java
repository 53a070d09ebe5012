package com.zalleria.alo.ui;

import android.content.Context;

/**
 * 제목을 사용하는 페이지
 */
public interface PagerTitleFragmentHolder extends PagerFragmentHolder {
    /**
     * 페이지의 제목을 구한다.
     *
     * @param context The context to be used for getting string title.
     * @return the title.
     */
    CharSequence getPageTitle(Context context);
}
