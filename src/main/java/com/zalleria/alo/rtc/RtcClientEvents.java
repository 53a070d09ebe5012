/*
 * Callbacks for client-wide closure and for errors described by a message string.
 */
package com.zalleria.alo.rtc;

public interface RtcClientEvents {
    void onRtcClientClosed();
    void onRtcClientError(final String errorMessage);
}
