/*
 * Calls the inventory endpoint's receive operation with a credential, a type and a tid. Each of
 * the three chained setters rejects null or empty strings. buildApi passes the stored values to
 * receive, and execute either passes the observable to the registered call event or subscribes it
 * on the IO scheduler with no result handling.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.InventoryReceiveApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InventoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InventoryReceiveStarApiCommand extends RestApiCommand<InventoryReceiveApiResponse> {

    private String mCredential;
    /**
     * Passed through as an opaque string; this class places no limit on its value beyond being
     * non-empty.
     */
    private String mType;
    private String mTid;

    public InventoryReceiveStarApiCommand() {
    }

    public InventoryReceiveStarApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryReceiveApiCommand productId argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    public InventoryReceiveStarApiCommand type(String type) {
        // The setters validate only what they receive, so if one of them is never called, its
        // field stays null and is sent that way.
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("InventoryReceiveApiCommand productId argument cannot be null or empty.");
        }
        this.mType = type;
        return this;
    }

    public InventoryReceiveStarApiCommand tid(String tid) {
        if (TextUtils.isEmpty(tid)) {
            throw new IllegalArgumentException("InventoryReceiveApiCommand productId argument cannot be null or empty.");
        }
        this.mTid = tid;
        return this;
    }

    @Override
    public Observable<InventoryReceiveApiResponse> buildApi() {
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INVENTORY);
        // Argument order matters: receive takes the credential, then the type, then the tid.
        return ((InventoryApiEndpoint) api.endpoint()).receive(mCredential, mType, mTid);
    }

    @Override
    public void execute() {
        Observable<InventoryReceiveApiResponse> api = buildApi();

        // Only a registered call event gets the observable; otherwise it is subscribed here with
        // no callbacks.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }
}
