/*
 * Purchases an item by product id through the item endpoint and returns the raw Jackson JsonNode
 * reply. The product id and credential are set by chained setters before execute. buildApi sends
 * them along with a fixed key string, and execute either hands the observable to the call event or
 * subscribes it on the IO scheduler.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.ItemApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InventoryPurchaseItemApiCommand extends RestApiCommand<JsonNode> {

    private String mProductId;
    private String mCredential;

    public InventoryPurchaseItemApiCommand() {
    }

    public InventoryPurchaseItemApiCommand productId(String productId) {
        // The check runs when the id is set, so an empty or null id never reaches buildApi through
        // this setter.
        if (TextUtils.isEmpty(productId)) {
            throw new IllegalArgumentException("InventoryInboxApiCommand productId argument cannot be null or empty.");
        }
        this.mProductId = productId;
        return this;
    }

    public InventoryPurchaseItemApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryInboxApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonNode> buildApi() {
        // The item endpoint type is requested here rather than the inventory one, and the result
        // is cast to ItemApiEndpoint.
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_ITEM);
        String apiKey = "YOUR_API_KEY";
        return ((ItemApiEndpoint) api.endpoint()).purchaseItem(mProductId, mCredential, apiKey);
    }

    @Override
    public void execute() {
        Observable<JsonNode> api = buildApi();

        // A registered call event receives the observable unsubscribed; otherwise the purchase
        // fires on the IO scheduler and its reply is not handled.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }
}
