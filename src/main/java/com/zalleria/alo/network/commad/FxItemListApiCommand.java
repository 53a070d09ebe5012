/*
 * Builds the item-catalogue request from a credential set through credential(), then either hands
 * the unsubscribed observable to the call event or runs it on io itself.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.endpoint.ItemApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the whole item catalogue (palettes, goods and fx items). The response stays a raw Jackson
 * tree; FxItemList parses it.
 */
public class FxItemListApiCommand extends RestApiCommand<JsonNode> {

    private String mCredential;

    /**
     * Null and empty strings both throw IllegalArgumentException, and the stored credential stays
     * unchanged in that case.
     */
    public FxItemListApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("FxItemListApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonNode> buildApi() {
        // The endpoint is looked up again on every build and cast from the TYPE_ITEM entry.
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_ITEM);
        return ((ItemApiEndpoint) api.endpoint()).item(mCredential);
    }

    @Override
    public void execute() {
        Observable<JsonNode> api = buildApi();

        // With no event set, nobody reads the response: it is fetched on io and dropped.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }
}
