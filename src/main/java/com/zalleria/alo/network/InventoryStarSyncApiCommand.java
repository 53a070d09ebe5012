/*
 * Builds the star-sync request as a Retrofit Call rather than an observable, and offers two paths.
 * execute hands the call to the registered call event through onSyncApiCall. executeSync returns
 * the call for the caller to run, optionally against a different base URL.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.StarApiResponse;
import com.zalleria.alo.network.commad.RestSyncApiCommand;
import com.zalleria.alo.network.endpoint.InventoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import retrofit2.Call;

public class InventoryStarSyncApiCommand extends RestSyncApiCommand<StarApiResponse> {

    private String mCredential;
    /**
     * Optional. When it is null or empty, executeSync uses the factory's default base URL for the
     * inventory type.
     */
    private String mBaseUrl;

    public InventoryStarSyncApiCommand() {
    }

    public InventoryStarSyncApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryStarSyncApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    public InventoryStarSyncApiCommand baseUrl(String url) {
        this.mBaseUrl = url;
        return this;
    }

    @Override
    public void execute() {
        // execute has no fallback subscription, so a call event must be set first or it throws.
        if (mApiCallEvent == null) {
            throw new IllegalArgumentException("event argument must be set before run SyncApiCommand.");
        }

        // execute always uses the default base URL; mBaseUrl is honoured only by executeSync.
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INVENTORY);
        mApiCallEvent.onSyncApiCall(this, ((InventoryApiEndpoint) api.endpoint()).starSync(mCredential));
    }

    @Override
    public Call<StarApiResponse> executeSync() {
        RestApiEndpoint<?> api;

        if (TextUtils.isEmpty(mBaseUrl)) {
            api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INVENTORY);
        } else {
            // A non-empty base URL asks the factory for an inventory API bound to that URL instead
            // of the default one.
            api = RestApiFactory.get().getApi(mBaseUrl, RestApiEndpoint.TYPE_INVENTORY);
        }

        return ((InventoryApiEndpoint) api.endpoint()).starSync(mCredential);
    }
}
