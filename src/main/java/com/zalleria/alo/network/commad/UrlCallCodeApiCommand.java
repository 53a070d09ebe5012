/*
 * Fetches the user's URL call code from the profile REST endpoint. credential() stores a non-empty
 * credential, and buildApi passes it to getUserUrlCallCode. execute either gives the Observable to
 * the callback set by event(), or subscribes itself on the io scheduler, observing on the main
 * thread. The credential has to be set before execute.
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

public class UrlCallCodeApiCommand extends RestApiCommand<UrlCallCodeApiResponse> {

    private String mCredential;

    public UrlCallCodeApiCommand credential(String credential) {
        // Rejects null and "", so the stored credential is never blank.
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<UrlCallCodeApiResponse> buildApi() {
        // The cast expects the TYPE_PROFILE entry to be a ProfileApiEndpoint; otherwise it throws
        // ClassCastException.
        ProfileApiEndpoint endpoint = (ProfileApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE).endpoint();

        return endpoint.getUserUrlCallCode(mCredential);
    }

    @Override
    public void execute() {
        Observable<UrlCallCodeApiResponse> observable = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            // subscribe() has no handlers: the response is dropped and, under RxJava 1, an error
            // is delivered as OnErrorNotImplementedException.
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }
}
