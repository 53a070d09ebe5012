/*
 * Verifies an in-app purchase with the server. Callers set the purchase data, its signature and a
 * credential through chained setters, then execute builds an observable on the in-app endpoint. It
 * either hands that observable to the registered call event or subscribes it itself. The setters
 * only store values in fields that buildApi reads later, so they must run before execute, and
 * nothing here checks that they did.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InAppApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InAppVerifyDeveloperPayloadApiCommand extends RestApiCommand<JsonObject> {

    /**
     * Sent as the first argument of the verify call, and stays false unless multi(true) is called.
     */
    private boolean isMulti;
    private String mPurchaseData;
    private String mDataSignature;
    private String mCredential;

    public InAppVerifyDeveloperPayloadApiCommand() {
    }

    public InAppVerifyDeveloperPayloadApiCommand multi(boolean multi) {
        this.isMulti = multi;
        return this;
    }

    public InAppVerifyDeveloperPayloadApiCommand purchaseData(String purchaseData) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one fails here, before any
        // request is built with a missing field.
        if (TextUtils.isEmpty(purchaseData)) {
            throw new IllegalArgumentException("InAppVerifyDeveloperPayloadApiCommand purchaseData argument cannot be null or empty.");
        }
        this.mPurchaseData = purchaseData;
        return this;
    }

    public InAppVerifyDeveloperPayloadApiCommand dataSignature(String dataSignature) {
        if (TextUtils.isEmpty(dataSignature)) {
            throw new IllegalArgumentException("InAppVerifyDeveloperPayloadApiCommand dataSignature argument cannot be null or empty.");
        }
        this.mDataSignature = dataSignature;
        return this;
    }

    public InAppVerifyDeveloperPayloadApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InAppVerifyDeveloperPayloadApiCommand productId argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi() {
        // The factory is asked for the in-app API type, and its endpoint is cast to
        // InAppApiEndpoint, so that type must map to that interface.
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INAPP);
        String apiKey = "YOUR_API_KEY";
        return ((InAppApiEndpoint) api.endpoint()).verifyDevelopPayload(isMulti, mCredential, apiKey, mPurchaseData,
                mDataSignature);
    }

    @Override
    public void execute() {
        Observable<JsonObject> api = buildApi();

        // With a call event set, the unsubscribed observable is passed on and the listener decides
        // how to schedule and subscribe it. Otherwise the request runs on the IO scheduler, its
        // result is delivered on the main thread, and nothing handles it.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }
}
