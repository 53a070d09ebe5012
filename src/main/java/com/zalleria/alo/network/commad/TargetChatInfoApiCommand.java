/*
 * Fetches information about a targeted call over REST. cid() and credential() store non-empty
 * strings. buildApi gets the chat endpoint from RestApiFactory and calls getInfo with both values.
 * execute builds that Observable and either gives it to the callback set by event(), or subscribes
 * itself on the io scheduler and observes on the main thread. Both setters need to be called
 * before execute.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.zalleria.alo.model.TargetChatInfoApiResponse;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.endpoint.ChatApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class TargetChatInfoApiCommand extends RestApiCommand<TargetChatInfoApiResponse> {

    private String mCid;
    private String mCredential;

    public TargetChatInfoApiCommand cid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("TargetChatRejectApiCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

    public TargetChatInfoApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("TargetChatRejectApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<TargetChatInfoApiResponse> buildApi() {
        // The cast expects the TYPE_CHAT entry to hold a ChatApiEndpoint; any other type throws
        // ClassCastException.
        ChatApiEndpoint endpoint = (ChatApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_CHAT).endpoint();

        return endpoint.getInfo(mCid, mCredential);
    }

    @Override
    public void execute() {
        Observable<TargetChatInfoApiResponse> observable = buildApi();

        // With a callback, subscribing and scheduling are left entirely to it.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            // Empty onNext and onError actions drop the response and absorb errors, so RxJava 1
            // does not raise OnErrorNotImplementedException.
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(Actions.empty(), Actions.empty());
        }
    }
}
