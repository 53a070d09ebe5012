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
 * Creates an account with an email id (type 0). birthday is sent as given (YYYYMMDD) and gender as
 * "male", "female" or "others". The device's locale and time zone are sent along.
 */
public class AuthSignUpApiCommand extends RestApiCommand<AuthApiResponse> {

    private String mId;
    private String mPassword;
    private String mBirthday;
    private String mGender;
    private String mPushToken;

    public AuthSignUpApiCommand id(String id) {
        this.mId = id;
        return this;
    }

    public AuthSignUpApiCommand password(String password) {
        this.mPassword = password;
        return this;
    }

    public AuthSignUpApiCommand birthday(String birthday) {
        this.mBirthday = birthday;
        return this;
    }

    public AuthSignUpApiCommand gender(String gender) {
        this.mGender = gender;
        return this;
    }

    public AuthSignUpApiCommand pushToken(String pushToken) {
        this.mPushToken = pushToken;
        return this;
    }

    @Override
    public Observable<AuthApiResponse> buildApi() {
        AuthApiEndpoint endpoint = (AuthApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_AUTHENTICATION).endpoint();

        // the sign-up form only takes email ids
        return endpoint.signUp(mId, "email", mPassword, mBirthday, mGender, mPushToken,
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
