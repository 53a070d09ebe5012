/*
 * Deletes selected history items through the history endpoint's "delete" command. The caller
 * passes the item ids as an array to tid and sets credential. execute then builds the request and
 * either hands it to mApiCallEvent or subscribes and drops the outcome.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.HistoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class HistoryDeleteApiCommand extends RestApiCommand<JsonObject> {
	private static final String COMMAND = "delete";
	private String[] mTid;
	private String mCredential;

	public HistoryDeleteApiCommand() {
		// To nothing.
	}

	/**
	 * Rejects a null or zero-length array but does not check its elements; a one-element array
	 * such as {"t1"} passes.
	 */
	public HistoryDeleteApiCommand tid(String[] tid) {
		if(tid == null || tid.length == 0)
			throw new IllegalArgumentException("HistoryDeleteApiCommand tid argument cannot be null or empty.");

		// The array reference itself is stored, so changes the caller makes to the array before
		// buildApi show up in the request.
		mTid = tid;
		return this;
	}

	public HistoryDeleteApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("HistoryDeleteApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<JsonObject> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_HISTORY);

		return ((HistoryApiEndpoint)api.endpoint())
				   .deleteHistoryItem(COMMAND, mTid, mCredential);
	}


	@Override
	public void execute() {
		Observable<JsonObject> api = buildApi();
		if(mApiCallEvent != null) {
			mApiCallEvent.onApiCall(this, api);
		}
		else {
			api
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Actions.empty(), Actions.empty());
		}
	}
}
