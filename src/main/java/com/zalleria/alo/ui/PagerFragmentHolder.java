package com.zalleria.alo.ui;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 사용하는 Activity 의 View Pager 에 사용하는 Fragment 들의 holder.
 * Activity 가 변경하여도 보유하며 Adapter 에 넘어가는 형식 유지하기 위한 interface.
 *
 */
public interface PagerFragmentHolder extends PersistentInstanceState {
    /**
     * 가장 처음 화면을 생성할때 PagerAdaper 에서 사용하는 fragment 함수 생성용.
     *
     * @return The created fragment.
     */
    Fragment create();

    /**
     * fragment 를 얻어냄.
     * 각각의 Holder 에서 fragment 생성 여부등 다양한 select 가 가능해진다.
     *
     * @param container The container view.
     * @return The fragment.
     */
    Fragment getFragment(ViewGroup container);
}
