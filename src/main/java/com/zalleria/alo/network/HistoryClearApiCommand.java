/*
 * Asks the history endpoint to clear the history for one credential. credential must be set before
 * execute. execute builds the "clear" request and either passes the observable to mApiCallEvent or
 * subscribes on io, observes on the main thread and ignores the result and any error.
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

public class HistoryClearApiCommand extends RestApiCommand<JsonObject> {
	private static final String COMMAND = "clear";
	private String mCredential;

	public HistoryClearApiCommand() {
		// To nothing.
	}

	/**
	 * Empty or null input throws at once, so a bad credential fails at the call site rather than
	 * at the server; a credential that was never set still reaches clearHistory as null.
	 */
	public HistoryClearApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("HistoryClearApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<JsonObject> buildApi() {
		// This uses the same getApi(RestApiEndpoint.TYPE_HISTORY) endpoint as the other history commands. The command is
		// always "clear".
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_HISTORY);

		return ((HistoryApiEndpoint)api.endpoint())
				   .clearHistory(COMMAND, mCredential);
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
