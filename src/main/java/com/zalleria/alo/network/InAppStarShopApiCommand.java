/*
 * Fetches star shop info from the in-app endpoint, parsed into InAppStarShopApiResponse. Its only
 * input is credential, which must be non-empty. execute builds the request and either gives the
 * observable to mApiCallEvent or subscribes on io with no callbacks.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.InAppStarShopApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InAppApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InAppStarShopApiCommand extends RestApiCommand<InAppStarShopApiResponse> {
	private String mCredential;


	public InAppStarShopApiCommand() {
	}

	public InAppStarShopApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("InAppStarShopApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<InAppStarShopApiResponse> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INAPP);
		return ((InAppApiEndpoint) api.endpoint()).getStarShopInfo(mCredential);
	}

	@Override
	public void execute(){
		Observable<InAppStarShopApiResponse> api = buildApi();
		if(mApiCallEvent != null) {
			mApiCallEvent.onApiCall(this, api);
		}
		else {
			// The response is dropped on this path, so a caller that needs the shop data needs
			// mApiCallEvent set.
			api
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe();
		}
	}
}
