/*
 * Sends a "dislike" counter request for one user id (fid) to the profile endpoint. Callers set fid
 * and credential, then call execute. buildApi makes the observable, and execute either passes it
 * to mApiCallEvent or subscribes on the io scheduler itself.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.ProfileApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class DislikeApiCommand extends RestApiCommand<JsonObject> {
	private String mFid;
	private String mCredential;

	public DislikeApiCommand() {
		// To nothing.
	}

	public DislikeApiCommand fid(String fid) {
		if(TextUtils.isEmpty(fid)) throw new IllegalArgumentException("DislikeApiCommand fid argument cannot be null or empty.");
		mFid = fid;
		return this;
	}

	public DislikeApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential)) throw new IllegalArgumentException("DislikeApiCommand credential argument cannot be null or empty.");
		mCredential = credential;
		return this;
	}

	@Override
	public Observable<JsonObject> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);

		// The setters refuse null or empty values, but a field that was never set stays null and
		// is passed to counter as is.
		return ((ProfileApiEndpoint)api.endpoint())
				   .counter("dislike", mFid, mCredential);
	}

	@Override
	public void execute() {
		Observable<JsonObject> api = buildApi();

		if(mApiCallEvent != null) {
			mApiCallEvent.onApiCall(this, api);
		}
		else {
			// With no listener, the empty actions drop both the response and any error.
			api
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Actions.empty(), Actions.empty());
		}
	}
}
