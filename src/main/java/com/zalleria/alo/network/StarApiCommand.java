/*
 * Calls the inventory endpoint's star method with a credential and yields a StarApiResponse. Set
 * credential() first, then call execute(). execute passes the Observable to mApiCallEvent when one
 * is registered; otherwise it subscribes on the io scheduler, delivers on the main thread and
 * ignores both the result and errors.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.zalleria.alo.model.StarApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InventoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class StarApiCommand extends RestApiCommand<StarApiResponse> {

    private String mCredential;


    /**
     * Throws on null or empty input. buildApi itself does not check, so a command whose credential
     * was never set sends null.
     */
    public StarApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryInboxApiCommand productId argument "
                    + "cannot be null or empty.");
        }

        mCredential = credential;

        return this;
    }

    @RxLogObservable
    @Override
    public Observable<StarApiResponse> buildApi() {
        // Each buildApi call returns a new Observable, and nothing is sent until that Observable
        // is subscribed.
        InventoryApiEndpoint api = (InventoryApiEndpoint) RestApiFactory.get()
                .getApi(RestApiEndpoint.TYPE_INVENTORY).endpoint();
        return api.star(mCredential);
    }

    @Override
    public void execute() {
        Observable<StarApiResponse> observable = buildApi();
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
