/*
 * Fetches the caller's inventory from the inventory endpoint using a login credential, which must
 * be set beforehand through credential(); that setter rejects null or empty values.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.InventoryApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InventoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class InventoryApiCommand extends RestApiCommand<InventoryApiResponse> {

    private String mCredential;

    public InventoryApiCommand() {
    }

    public InventoryApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryInboxApiCommand productId argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<InventoryApiResponse> buildApi() {
        // mCredential stays null if credential() was never called, and it is passed to inventory
        // as it is.
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INVENTORY);
        return ((InventoryApiEndpoint) api.endpoint()).inventory(mCredential);
    }

    @Override
    public void execute() {
        Observable<InventoryApiResponse> api = buildApi();

        // Without a call event the request is fired on the IO scheduler, and Actions.empty() for
        // both the next and error handlers means the response and any failure are discarded.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
