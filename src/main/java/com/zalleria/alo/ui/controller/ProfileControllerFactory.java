/*
 * Hands controller creation to the given handler, which picks the concrete ProfileController.
 */
package com.zalleria.alo.ui.controller;

import com.zalleria.alo.ui.ProfileHandler;

public class ProfileControllerFactory {

	public static ProfileController getController(ProfileHandler handler) {
		return handler.createController();
	}
}
