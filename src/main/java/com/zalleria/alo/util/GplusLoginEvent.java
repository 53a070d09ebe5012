/*
 * Callbacks that a listener implements to hear about account loading, sign-in success or failure,
 * and sign-out from a GplusLoginCallback.
 */
package com.zalleria.alo.util;

public interface GplusLoginEvent {
    void onGplusAccountLoaded(GplusLoginCallback callback, String accountName);

    void onGplusSuccess(GplusLoginCallback callback, String accountName);

    void onGplusFailure(GplusLoginCallback callback, String message);

    void onGplusSignOut(GplusLoginCallback callback);
}
