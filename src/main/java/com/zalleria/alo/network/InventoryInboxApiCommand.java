/*
 * Loads the inbox for a credential from the inventory endpoint. The credential is set first, then
 * execute either forwards the observable to the call event or subscribes it itself.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.InventoryInboxApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InventoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InventoryInboxApiCommand extends RestApiCommand<InventoryInboxApiResponse> {

    private String mCredential;

    public InventoryInboxApiCommand() {
    }

    public InventoryInboxApiCommand credential(String credential) {
        // Null and empty credentials both fail here, before any request is built.
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryInboxApiCommand productId argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<InventoryInboxApiResponse> buildApi() {
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INVENTORY);
        return ((InventoryApiEndpoint) api.endpoint()).inbox(mCredential);
    }

    @Override
    public void execute() {
        Observable<InventoryInboxApiResponse> api = buildApi();

        // Without a call event the observable is subscribed with no callbacks, so the inbox
        // response is not delivered anywhere from this class.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }
}
