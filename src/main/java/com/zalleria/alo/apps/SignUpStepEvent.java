/*
 * Single no-argument callback for reporting a sign-up step.
 */
package com.zalleria.alo.apps;

public interface SignUpStepEvent {
    public abstract void onSignUpStep();
}
