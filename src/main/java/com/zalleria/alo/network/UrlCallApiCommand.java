/*
 * Fetches the user's URL call code from the TYPE_URLCALL endpoint using an access token. Set
 * accessUserToken() before execute(). execute hands the Observable to mApiCallEvent if one is
 * registered; otherwise it sends the request in the background and ignores the reply and any
 * error.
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

public class UrlCallApiCommand extends RestApiCommand<JsonObject> {

    private String mAccessUserToken;

    /**
     * Only non-empty tokens are accepted here. buildApi passes mAccessUserToken on without
     * checking, so an unset token goes out as null.
     */
    public UrlCallApiCommand accessUserToken(String accessUserToken) {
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
        return api.getUrlCallCode(mAccessUserToken);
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
