/*
 * Implemented by components that can supply the root dispatcher for in-app events.
 */
package com.zalleria.alo.ui;

import com.zalleria.alo.ui.dispatcher.InAppRootDispatcher;

public interface InAppEventHandler {
    InAppRootDispatcher getInAppDispatcher();
}
