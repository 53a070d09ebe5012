/*
 * Registers a like for the user identified by fid by calling the profile endpoint's counter
 * operation with the literal counter name "like". The fid and credential are set through chained
 * setters that reject null or empty input. execute either forwards the observable to the call
 * event or subscribes it on the IO scheduler.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.ProfileApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LikeApiCommand extends RestApiCommand<JsonObject> {

    private String mFid;
    private String mCredential;

    public LikeApiCommand() {
    }

    public LikeApiCommand fid(String fid) {
        if (TextUtils.isEmpty(fid)) {
            throw new IllegalArgumentException("LikeApiCommand fid argument cannot be null or empty.");
        }
        this.mFid = fid;
        return this;
    }

    public LikeApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("LikeApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi() {
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);
        // The first argument selects which counter is changed; this command always passes "like".
        return ((ProfileApiEndpoint) api.endpoint()).counter("like", mFid, mCredential);
    }

    @Override
    public void execute() {
        Observable<JsonObject> api = buildApi();

        // Without a call event the request is sent on the IO scheduler and its reply is not
        // handled.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }
}
