/*
 * Sends a star gift from the credential holder to another user through the inventory endpoint. The
 * credential, recipient id and star count are collected by chained setters. buildApi passes all
 * three to giftStar, and execute either forwards the observable to the registered call event or
 * subscribes it on the IO scheduler.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.InventoryGiftStarApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InventoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class InventoryGiftStarApiCommand extends RestApiCommand<InventoryGiftStarApiResponse> {

    private String mCredential;
    private String mTo;
    /**
     * Not validated: zero, negative or any other int is sent as given, and it stays 0 if star() is
     * never called.
     */
    private int mStar;

    public InventoryGiftStarApiCommand() {
    }

    public InventoryGiftStarApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("InventoryGiftStarApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    public InventoryGiftStarApiCommand to(String uid) {
        // Null and empty ids are rejected, so a recipient must be a non-empty string.
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("InventoryGiftStarApiCommand uId argument cannot be null or empty.");
        }
        this.mTo = uid;
        return this;
    }

    public InventoryGiftStarApiCommand star(int star) {
        this.mStar = star;
        return this;
    }

    @Override
    public Observable<InventoryGiftStarApiResponse> buildApi() {
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INVENTORY);
        return ((InventoryApiEndpoint) api.endpoint()).giftStar(mCredential, mTo, mStar);
    }

    @Override
    public void execute() {
        Observable<InventoryGiftStarApiResponse> api = buildApi();

        if (mApiCallEvent != null) {
            // In the fallback branch both handlers are Actions.empty(), so the gift result and any
            // error are ignored; callers who need the outcome must set a call event first.
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
