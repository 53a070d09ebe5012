/*
 * Contract for a sticker layout container whose visibility can be read, switched with or without
 * animation, and observed through registered callbacks.
 */
package com.zalleria.alo.ui;

public interface AloStickerLayoutContainer {
    interface ContainerCallback {
        void onStickerLayoutVisibleChanged(boolean shown);
    }

    boolean isVisible();

    void setVisible(boolean visible);
    void setVisible(boolean visible, boolean animation);

    void addContainerCallback(ContainerCallback callback);

    void removeContainerCallback(ContainerCallback callback);

    void removeAllContainerCallbacks();
}
