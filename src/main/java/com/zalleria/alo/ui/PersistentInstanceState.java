package com.zalleria.alo.ui;

import android.os.Parcelable;

/**
 * 캐싱된 View Holder들이 saved instance state 지원을 해야한다면, 이 interface를 구현해야 함.
 *
 */
public interface PersistentInstanceState {
    /**
     * View Holder에 의해서 보유된 상태를 얻음.
     *
     * @return The saved instance state, which will be later passed to either
     * {@link android.app.Fragment#onActivityCreated(Bundle)} or
     * {@link android.app.Activity#onCreate(Bundle)}.
     */
    Parcelable saveState();

    /**
     * 인자로 주어지는 이전에 저장된 상태에 대한 업테이트를 가능하게 함.
     * {@link android.app.Fragment#onCreate(Bundle)} 또는
     * {@link android.app.Activity#onCreate(Bundle)}에 의해 사용되는 것처럼 설계됨.
     * 상대는 subclass 안에서 검사되야 하며 제한될 수 있음.
     * Instance의 피니시 이후, 상태는 active instance로 부터 복사됨.
     *
     * @param state 저장된 상태.
     */
    void restoreState(Parcelable state);

    /**
     * 상태 저장에 대한 초기화.
     */
    void resetState();
}
