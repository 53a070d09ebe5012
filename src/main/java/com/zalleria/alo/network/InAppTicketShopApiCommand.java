/*
 * Fetches ticket shop info from the in-app endpoint, parsed into InAppTicketShopApiResponse. The
 * credential is its only input and must be non-empty. execute builds the request and either passes
 * the observable to mApiCallEvent or subscribes on io, observing on the main thread.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.InAppTicketShopApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.InAppApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InAppTicketShopApiCommand extends RestApiCommand<InAppTicketShopApiResponse> {
	private String mCredential;


	public InAppTicketShopApiCommand() {
	}

	public InAppTicketShopApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("InAppTicketShopApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<InAppTicketShopApiResponse> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_INAPP);
		// A credential that was never set reaches getTicketShopInfo as null. The cast requires
		// TYPE_INAPP to map to an InAppApiEndpoint.
		return ((InAppApiEndpoint) api.endpoint()).getTicketShopInfo(mCredential);
	}

	@Override
	public void execute(){
		Observable<InAppTicketShopApiResponse> api = buildApi();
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
