/*
 * Each createController() call returns a new ProfileUserController, and all of them share the one
 * callback given to this factory's constructor.
 */
package com.zalleria.alo.ui.controller;

import com.zalleria.alo.ui.ProfileHandler;

public class ProfileUserControllerFactory implements ProfileHandler {
    private ProfileUserController.ProfileUserControllerCallback mCallback;

    public ProfileUserControllerFactory(ProfileUserController.ProfileUserControllerCallback callback) {
        mCallback = callback;
    }

    @Override
    public ProfileController createController() {
        return new ProfileUserController(mCallback);
    }
}
