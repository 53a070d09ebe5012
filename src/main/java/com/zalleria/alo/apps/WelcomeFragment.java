/*
 * Signs the user in again with the login credential and push token kept in the prefs, with this
 * fragment as the command's event handler. onApiCall then runs, off the main thread and with
 * retries, the steps that save the user, initialize the chat service and fetch the SI token. Back
 * on the main thread, a token is stored under si_token and success is reported to the host. An
 * error or a missing token instead reports a failure and asks the host to show the login step.
 * onDestroyView cancels the chain.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.AuthApiResponse;
import com.zalleria.alo.network.SiTokenApiCommand;
import com.zalleria.alo.network.commad.AuthTokenApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.AuthLoginRetry;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Shown instead of the login form when a login credential is stored: signs in again with it, as
 * LoginFragment does after an e-mail login, and falls back to the login form when that fails.
 */
public class WelcomeFragment extends Fragment implements RestApiCommand.ApiCallEvent<AuthApiResponse> {

    private LoginEvent mLoginEvent;
    private LoginStepEvent mLoginStepEvent;
    private Subscription mSubscription;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host may implement either interface or neither; a field left null makes that report
        // a no-op.
        if (context instanceof LoginEvent) {
            mLoginEvent = (LoginEvent) context;
        }
        if (context instanceof LoginStepEvent) {
            mLoginStepEvent = (LoginStepEvent) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Prefs prefs = SoftFactory.get().getApplicationPrefs();
        // A missing pref is sent as an empty string. execute leads to onApiCall on this fragment,
        // which subscribes to the call.
        new AuthTokenApiCommand()
                .credential(prefs.getString("app_login_credential", ""))
                .pushToken(prefs.getString("app_push_token", ""))
                .event(this)
                .execute();
    }

    @Override
    public void onDestroyView() {
        // Dropping the subscription stops the results from reaching a fragment whose view is gone;
        // nulling the field keeps a later call from unsubscribing twice.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onApiCall(RestApiCommand<? extends AuthApiResponse> command, Observable<AuthApiResponse> observable) {
        AppLog.i("[AUTH]", "<WelcomeFragment> onApiCall(): signing in with the stored credential");

        // Because subscribeOn sits above the map, the retried call and the map both run on the io
        // scheduler.
        mSubscription = observable
                .retryWhen(new AuthLoginRetry(3, 1000))
                .subscribeOn(Schedulers.io())
                .map(new Func1<AuthApiResponse, String>() {
                    @Override
                    public String call(AuthApiResponse response) {
                        // A null token tells onNext that the sign-in failed.
                        if (!response.isSuccess()) {
                            return null;
                        }
                        // The user is saved and the chat service initialized before the token
                        // request, and both happen off the main thread.
                        ChatSoftService.get().saveUser(response);
                        ChatSoftService.get().initialize();

                        // This blocks the io thread until the token call ends. single() throws
                        // when the call emits no item or more than one, and that error reaches
                        // onError, which shows the login form.
                        JsonObject object = new SiTokenApiCommand()
                                .credential(response.getLoginCredential())
                                .buildApi()
                                .toBlocking()
                                .single();
                        JsonElement accessToken = object != null ? object.get("accessToken") : null;
                        return accessToken != null && !accessToken.isJsonNull() ? accessToken.getAsString() : null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.e("[AUTH]", "<WelcomeFragment> sign-in with the stored credential failed", e);
                        showLoginForm(e.getMessage());
                    }

                    @Override
                    public void onNext(String siToken) {
                        if (TextUtils.isEmpty(siToken)) {
                            showLoginForm("failed to initialize app.");
                            return;
                        }
                        // The token is stored before success is reported, so the host can read it
                        // from then on.
                        AloApplicationPrefs.getPrefs().putString("si_token", siToken);
                        if (mLoginEvent != null) {
                            mLoginEvent.onAloLoginSuccess();
                        }
                    }
                });
    }

    private void showLoginForm(String message) {
        if (mLoginEvent != null) {
            mLoginEvent.onAloLoginFail(message);
        }
        // Without the isAdded check, the step change could be requested from a fragment that is no
        // longer attached.
        if (mLoginStepEvent != null && isAdded()) {
            mLoginStepEvent.onLoginStep();
        }
    }
}
