/*
 * Implemented by anything that can hand out its GplusLoginCallback.
 */
package com.zalleria.alo.util;

public interface GplusLoginCallbackManager {
    GplusLoginCallback getGplusLoginCallback();
}
