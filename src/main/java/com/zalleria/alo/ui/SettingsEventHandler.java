/*
 * Exposes a SettingsRootDispatcher through a single getter.
 */
package com.zalleria.alo.ui;

import com.zalleria.alo.ui.dispatcher.SettingsRootDispatcher;

public interface SettingsEventHandler {
    SettingsRootDispatcher getDispatcher();
}
