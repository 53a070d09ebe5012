/*
 * Asks the TYPE_URLCALL endpoint to reset the URL call code of the user identified by an access
 * token. Set accessUserToken() first, then call execute(). execute gives the Observable to
 * mApiCallEvent when one is present; otherwise it subscribes on the io scheduler with handlers
 * that ignore the result and errors.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;
import com.zalleria.alo.network.endpoint.UrlCallApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class UrlCallResetApiCommand extends RestApiCommand<JsonObject> {

    private String mAccessUserToken;

    /**
     * Throws IllegalArgumentException for null or empty tokens. Nothing else checks the token
     * before the request goes out.
     */
    public UrlCallResetApiCommand accessUserToken(String accessUserToken) {
        if (TextUtils.isEmpty(accessUserToken)) {
            throw new IllegalArgumentException("ProfileApiCommand accessUserToken argument "
                    + "cannot be null or empty.");
        }

        mAccessUserToken = accessUserToken;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi() {
        UrlCallApiEndpoint api = (UrlCallApiEndpoint) RestApiFactory.get()
                .getApi(RestApiEndpoint.TYPE_URLCALL).endpoint();
        return api.resetCallCode(mAccessUserToken, "");
    }

    @Override
    public void execute() {
        Observable<JsonObject> observable = buildApi();
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
