/*
 * Sends a reject for a targeted call over REST. credential() and cid() store non-empty strings,
 * and buildApi calls the chat endpoint's reject with them. execute either hands the Observable to
 * the callback from event(), or subscribes itself. In that case it runs on the io scheduler,
 * observes on the main thread and ignores both result and error. Both setters need to be called
 * before execute.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.zalleria.alo.model.TargetChatRejectApiResponse;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.endpoint.ChatApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class TargetChatRejectApiCommand extends RestApiCommand<TargetChatRejectApiResponse> {

    private String mCid;
    private String mCredential;

    /**
     * TextUtils.isEmpty rejects both null and "".
     */
    public TargetChatRejectApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("TargetChatRejectApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    public TargetChatRejectApiCommand cid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("TargetChatRejectApiCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

    @Override
    public Observable<TargetChatRejectApiResponse> buildApi() {
        // Casting assumes the TYPE_CHAT entry from RestApiFactory is a ChatApiEndpoint.
        ChatApiEndpoint endpoint = (ChatApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_CHAT).endpoint();

        return endpoint.reject(mCid, mCredential);
    }

    @Override
    public void execute() {
        Observable<TargetChatRejectApiResponse> observable = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            // Both actions are empty: the response is discarded and errors are swallowed instead
            // of reaching RxJava 1's OnErrorNotImplementedException.
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(Actions.empty(), Actions.empty());
        }
    }
}
