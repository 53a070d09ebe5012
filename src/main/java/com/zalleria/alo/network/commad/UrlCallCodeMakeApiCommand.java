/*
 * Asks the profile REST endpoint to create a URL call code for the user. credential() stores a
 * non-empty credential, and buildApi passes it to makeUserUrlCallCode. execute either hands the
 * Observable to the callback from event(), or subscribes itself on the io scheduler, observing on
 * the main thread. The response type is the same UrlCallCodeApiResponse that the lookup command
 * returns.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.zalleria.alo.model.UrlCallCodeApiResponse;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.endpoint.ProfileApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UrlCallCodeMakeApiCommand extends RestApiCommand<UrlCallCodeApiResponse> {

    private String mCredential;

    public UrlCallCodeMakeApiCommand credential(String credential) {
        // Null or empty credentials throw IllegalArgumentException.
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<UrlCallCodeApiResponse> buildApi() {
        // Relies on the TYPE_PROFILE entry being a ProfileApiEndpoint.
        ProfileApiEndpoint endpoint = (ProfileApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE).endpoint();

        return endpoint.makeUserUrlCallCode(mCredential);
    }

    @Override
    public void execute() {
        Observable<UrlCallCodeApiResponse> observable = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            // With no callback, the bare subscribe() discards the result, and an error surfaces as
            // OnErrorNotImplementedException under RxJava 1.
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }
}
