/*
 * Requests a developer payload for one product from the in-app endpoint, parsed into
 * InAppDeveloperPayloadApiResponse. productId and credential are set through chained setters that
 * reject null or empty input. execute builds the request and either passes it to mApiCallEvent or
 * subscribes with no callbacks.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.InAppDeveloperPayloadApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InAppApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InAppDeveloperPayloadApiCommand extends RestApiCommand<InAppDeveloperPayloadApiResponse> {
	private String mProductId;
	private String mCredential;

	public InAppDeveloperPayloadApiCommand() {
	}

	public InAppDeveloperPayloadApiCommand productId(String productId) {
		if(TextUtils.isEmpty(productId))
			throw new IllegalArgumentException("InAppTicketShopApiCommand credential argument cannot be null or empty.");

		mProductId = productId;
		return this;
	}

	public InAppDeveloperPayloadApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("InAppTicketShopApiCommand credential argument cannot be null or empty.");
		mCredential = credential;
		return this;
	}

	@Override
	public Observable<InAppDeveloperPayloadApiResponse> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INAPP);
		// The third argument is a fixed string literal, unlike InAppPurchaseTicketApiCommand,
		// which takes that argument through appCredential.
		return ((InAppApiEndpoint) api.endpoint()).devloperPayload(mProductId, mCredential, "YOUR_APP_CREDENTIAL");
	}

	@Override
	public void execute(){
		Observable<InAppDeveloperPayloadApiResponse> api = buildApi();
		if(mApiCallEvent != null) {
			mApiCallEvent.onApiCall(this, api);
		}
		else {
			// Without a listener the result is discarded, since subscribe gets no callbacks.
			api
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe();
		}
	}
}
