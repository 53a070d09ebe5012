package com.zalleria.alo.network.commad;

import com.zalleria.alo.model.ApiResponse;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.endpoint.CommonApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

/**
 * Signs the credential out on the server (type 1). The credential is sent as given, an empty one
 * included.
 */
public class AuthSignOutApiCommand extends RestApiCommand<ApiResponse> {

    private String mCredential;

    public AuthSignOutApiCommand credential(String credential) {
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<ApiResponse> buildApi() {
        CommonApiEndpoint endpoint = (CommonApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_COMMON).endpoint();

        return endpoint.signOut(mCredential);
    }

    /**
     * With an event set, the caller receives the observable unsubscribed. Without one, it runs on
     * io and the response is dropped.
     */
    @Override
    public void execute() {
        Observable<ApiResponse> observable = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(Actions.empty(), Actions.empty());
        }
    }
}
