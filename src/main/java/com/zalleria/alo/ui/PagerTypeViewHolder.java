package com.zalleria.alo.ui;

/**
 * 지정한 페이지들의 타입을 매칭시켜주는 view holder
 *
 */
public interface PagerTypeViewHolder extends PagerViewHolder {

    /**
     * Get the page type (typically from pre-defined constants).
     *
     * @return The page type (typically from pre-defined constants).
     */
    int getPageViewType();
}
