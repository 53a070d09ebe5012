package com.zalleria.alo.ui;

import android.content.Context;

/**
 * 제목이 있는 페이지.
 */
public interface PagerTitleViewHolder extends PagerViewHolder {
    /**
     * 페이지의 제목을 구함.
     *
     * @param context 문자열을 얻기 위해 사용하는 context.
     * @return 제목을 반환.
     */
    CharSequence getPageTitle(Context context);


}
