/*
 * Each createController() call builds a new ProfileMeController for the user's own profile,
 * passing it the callback and permission checker captured at construction, so every controller
 * from one factory shares them.
 */
package com.zalleria.alo.ui.controller;

import com.zalleria.alo.ui.ProfileHandler;
import com.zalleria.alo.ui.RuntimePermissionChecker;

public class ProfileMeControllerFactory implements ProfileHandler{
    private ProfileMeController.ProfileMeControllerCallback mCallback;
    private RuntimePermissionChecker mChecker;

    public ProfileMeControllerFactory(ProfileMeController.ProfileMeControllerCallback callback,
            RuntimePermissionChecker checker) {
        mCallback = callback;
        mChecker = checker;
    }

    @Override
    public ProfileController createController() {
        return new ProfileMeController(mCallback, mChecker);
    }
}
