package com.zalleria.alo.network.commad;

import com.zalleria.alo.model.AuthApiResponse;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.endpoint.AuthApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import java.util.Locale;
import java.util.TimeZone;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Signs in with an email id and password (type 0). The device's locale and time zone are sent
 * along.
 */
public class AuthIdApiCommand extends RestApiCommand<AuthApiResponse> {

    private String mId;
    private String mPassword;
    private String mPushToken;

    public AuthIdApiCommand id(String id) {
        this.mId = id;
        return this;
    }

    public AuthIdApiCommand password(String password) {
        this.mPassword = password;
        return this;
    }

    public AuthIdApiCommand pushToken(String pushToken) {
        this.mPushToken = pushToken;
        return this;
    }

    @Override
    public Observable<AuthApiResponse> buildApi() {
        AuthApiEndpoint endpoint = (AuthApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_AUTHENTICATION).endpoint();

        return endpoint.emailAuthenticate(mId, mPassword, mPushToken,
                Locale.getDefault().toString(), TimeZone.getDefault().getID(), "YOUR_APP_CREDENTIAL");
    }

    /**
     * With an event set, the caller receives the observable unsubscribed. Without one, it runs on
     * io and the response is dropped.
     */
    @Override
    public void execute() {
        Observable<AuthApiResponse> observable = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }
}
