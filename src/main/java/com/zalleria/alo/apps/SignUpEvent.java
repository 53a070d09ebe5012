/*
 * Callback for sign-up failure, with a message, or for success.
 */
package com.zalleria.alo.apps;

public interface SignUpEvent {
    void onAloSignUpFail(String message);
    void onAloSignUpSuccess();
}
