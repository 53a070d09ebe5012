/*
 * Asks the UrlCallApiEndpoint held under the TYPE_SI_PLATFORM factory entry for a token via
 * getSiToken, using a credential set beforehand. Callers set credential() and then call execute().
 * execute either hands the Observable to the registered mApiCallEvent listener or sends the
 * request itself and drops the result.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;
import com.zalleria.alo.network.endpoint.UrlCallApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SiTokenApiCommand extends RestApiCommand<JsonObject> {

    private String mCredential;

    /**
     * Rejects null or empty values. buildApi does not check, so skipping this setter sends a null
     * credential.
     */
    public SiTokenApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("ProfileApiCommand accessUserToken argument "
                    + "cannot be null or empty.");
        }

        mCredential = credential;

        return this;
    }

    @RxLogObservable
    @Override
    public Observable<JsonObject> buildApi() {
        UrlCallApiEndpoint api = (UrlCallApiEndpoint) RestApiFactory.get()
                .getApi(RestApiEndpoint.TYPE_SI_PLATFORM).endpoint();
        return api.getSiToken(mCredential);
    }

    @Override
    public void execute() {
        Observable<JsonObject> observable = buildApi();
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            // Without a listener, the request runs on the io scheduler and any error becomes an
            // empty completion. This is needed because a bare subscribe() with no error handler
            // would raise OnErrorNotImplementedException.
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorResumeNext(Observable.<JsonObject>empty())
                    .subscribe();
        }
    }
}
