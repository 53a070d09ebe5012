package com.zalleria.alo.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * 페이저 안의 페이지를 유지하기 위한 Holder.
 * Activity 가 바뀌더라도 내용물을 유지하면서 Adapter 로 넘기기위한 interface.
 *
 */
public interface PagerViewHolder extends PersistentInstanceState {
    /**
     * View를 얻음.
     * 각각의 홀더 안에서 뷰 생성 기법들을 선택할 수 있음.
     *
     * @param root The root view.
     * @return The View.
     */
    View getView(ViewGroup root);

    /**
     * View 소멸을 위한 함수.
     * @return 소멸된 View.
     */
    View destroyView();
}
