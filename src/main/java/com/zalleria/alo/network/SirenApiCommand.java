/*
 * Files a report through the abuse endpoint's siren call, passing a fid, a type string and a
 * credential. Each of the three fluent setters rejects null or empty input, and all of them must
 * be called before execute(). execute builds the Observable and either passes it to mApiCallEvent
 * or subscribes to it directly.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.AbuseApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class SirenApiCommand extends RestApiCommand<JsonObject> {

    private String mFid;
    private String mType;
    private String mCredential;

    public SirenApiCommand fid(String fid) {
        if (TextUtils.isEmpty(fid)) {
            throw new IllegalArgumentException("SirenApiCommand fid argument "
                    + "cannot be null or empty.");
        }
        mFid = fid;
        return this;
    }

    public SirenApiCommand type(String type) {
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("SirenApiCommand type argument "
                    + "cannot be null or empty.");
        }
        mType = type;
        return this;
    }

    public SirenApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("SirenApiCommand credential argument "
                    + "cannot be null or empty.");
        }
        mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi() {
        // The endpoint comes from the factory's shared cache, so its base URL is whatever was
        // configured when TYPE_ABUSE was first requested.
        AbuseApiEndpoint api = (AbuseApiEndpoint) RestApiFactory.get()
                .getApi(RestApiEndpoint.TYPE_ABUSE).endpoint();
        return api.siren(mFid, mType, mCredential);
    }

    @Override
    public void execute() {
        Observable<JsonObject> observable = buildApi();
        // With a listener registered, this class does not subscribe, so the request is sent only
        // if the listener subscribes to the Observable.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            // The two empty actions ignore the result and any error. The second one is what keeps
            // an error from surfacing as OnErrorNotImplementedException.
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
