package com.zalleria.alo.apps;

import com.zalleria.alo.model.AuthApiResponse;

/**
 * Login outcomes that LoginFragment and SignUpFragment report to their host activity.
 */
public interface LoginEvent {
    void onAloLoginFail(String pMessage);

    void onAloAuthCompleted(AuthApiResponse response);

    void onAloLoginSuccess();
}
