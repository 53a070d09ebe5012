/*
 * Callback that a host implements to be told to move to the login step.
 */
package com.zalleria.alo.apps;

public interface LoginStepEvent {

    void onLoginStep();

}
