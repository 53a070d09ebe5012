/*
 * Asks the TYPE_URLCALL endpoint to change the URL call code to mCode for the user behind the
 * token. Both code() and accessUserToken() reject null or empty input and must be called before
 * execute(). execute passes the Observable to mApiCallEvent or, when there is no listener,
 * subscribes itself and discards the outcome.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;
import com.zalleria.alo.network.endpoint.UrlCallApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UrlCallChangeApiCommand extends RestApiCommand<JsonObject> {

    private String mCode;
    private String mAccessUserToken;

    public UrlCallChangeApiCommand code(String code) {
        if (TextUtils.isEmpty(code)) {
            throw new IllegalArgumentException("ProfileApiCommand fid argument "
                    + "cannot be null or empty.");
        }

        mCode = code;
        return this;
    }

    public UrlCallChangeApiCommand accessUserToken(String accessUserToken) {
        if (TextUtils.isEmpty(accessUserToken)) {
            throw new IllegalArgumentException("ProfileApiCommand accessUserToken argument "
                    + "cannot be null or empty.");
        }

        mAccessUserToken = accessUserToken;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi() {
        // Uses the same cached TYPE_URLCALL endpoint instance as UrlCallApiCommand and
        // UrlCallResetApiCommand.
        UrlCallApiEndpoint api = (UrlCallApiEndpoint) RestApiFactory.get()
                .getApi(RestApiEndpoint.TYPE_URLCALL).endpoint();
        return api.changeCallCode(mCode, mAccessUserToken, "");
    }

    @Override
    public void execute() {
        Observable<JsonObject> observable = buildApi();
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            // Errors are replaced by an empty completion before the bare subscribe(). That
            // subscribe() has no error handler and would otherwise raise
            // OnErrorNotImplementedException.
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorResumeNext(Observable.<JsonObject>empty())
                    .subscribe();
        }
    }
}
