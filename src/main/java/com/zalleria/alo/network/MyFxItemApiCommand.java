/*
 * Fetches the credential holder's item inventory from the item endpoint as a raw JsonNode. Callers
 * set the credential, then execute either hands the observable to the call event or subscribes it
 * on the IO scheduler, discarding its result and errors.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.ItemApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class MyFxItemApiCommand extends RestApiCommand<JsonNode> {

    private String mCredential;

    public MyFxItemApiCommand() {
    }

    public MyFxItemApiCommand credential(String credential) {
        // Null and empty credentials are rejected when set, so buildApi never receives them
        // through this setter.
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryInboxApiCommand productId argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonNode> buildApi() {
        // Uses the item endpoint type, not the inventory type, and casts the endpoint to
        // ItemApiEndpoint.
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_ITEM);
        return ((ItemApiEndpoint) api.endpoint()).inventoryItem(mCredential);
    }

    @Override
    public void execute() {
        Observable<JsonNode> api = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
