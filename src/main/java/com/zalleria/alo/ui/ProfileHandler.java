package com.zalleria.alo.ui;

import com.zalleria.alo.ui.controller.ProfileController;

/**
 * User Name 같은 정보를 기반으로 추상화한 Profile 컨트롤러의 핸들러
 * 각자 사용하는 Profile Controller 가 다르니 해당 부분을 상속 받아서 받아쓸 수 있도록 handler.
 *
 */
public interface ProfileHandler {
    /**
     * Each implementation supplies the ProfileController it needs. Whether a new one is made per
     * call is up to the implementation.
     */
    ProfileController createController();
}
