/*
 * Reports a ticket purchase to the in-app endpoint with a product id, the user's credential and an
 * app credential. Each is set by a chained setter that rejects null or empty input. execute then
 * builds the request and either hands the observable to mApiCallEvent or subscribes with no
 * callbacks, discarding the JSON reply.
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

public class InAppPurchaseTicketApiCommand extends RestApiCommand<JsonObject> {
	private String mProductId;
	private String mCredential;
	/**
	 * Set through appCredential; buildApi passes it as the third argument of purchaseTicket, after
	 * the product id and the credential.
	 */
	private String mAppCredential;

	public InAppPurchaseTicketApiCommand() {
	}

	public InAppPurchaseTicketApiCommand productId(String productId) {
		if(TextUtils.isEmpty(productId))
			throw new IllegalArgumentException("InAppTicketShopApiCommand productId argument cannot be null or empty.");

		mProductId = productId;
		return this;
	}

	public InAppPurchaseTicketApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("InAppTicketShopApiCommand credential argument cannot be null or empty.");
		mCredential = credential;
		return this;
	}

	public InAppPurchaseTicketApiCommand appCredential(String appCredential) {
		if(TextUtils.isEmpty(appCredential))
			throw new IllegalArgumentException("InAppTicketShopApiCommand appCredential argument cannot be null or empty.");
		mAppCredential = appCredential;
		return this;
	}

	@Override
	public Observable<JsonObject> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INAPP);
		// Setters that were not called leave their fields null, and those nulls reach
		// purchaseTicket. The cast needs TYPE_INAPP to map to an InAppApiEndpoint.
		return ((InAppApiEndpoint) api.endpoint()).purchaseTicket(mProductId, mCredential, mAppCredential);
	}

	@Override
	public void execute(){
		Observable<JsonObject> api = buildApi();
		if(mApiCallEvent != null) {
			mApiCallEvent.onApiCall(this, api);
		}
		else {
			api
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe();
		}
	}
}
