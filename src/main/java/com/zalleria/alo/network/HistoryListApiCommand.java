/*
 * Fetches a page of chat history from the history endpoint with the "list" command. Callers chain
 * limit, order, an optional tid and credential. execute builds the observable and either passes it
 * to mApiCallEvent or subscribes with empty actions. buildApi chooses between two historyList
 * overloads by whether tid was set.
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

public class HistoryListApiCommand extends RestApiCommand<JsonObject> {
	private static final String COMMAND = "list";
	/**
	 * Left at 0 when limit is not called, and sent as is.
	 */
	private int mLimit;
	private String mOrder;
	private String mTid;
	private String mCredential;

	public HistoryListApiCommand() {
		// To nothing.
	}

	public HistoryListApiCommand limit(int limit) {
		mLimit = limit;
		return this;
	}

	public HistoryListApiCommand order(String order) {
		if(TextUtils.isEmpty(order))
			throw new IllegalArgumentException("HistoryListApiCommand order argument cannot be null or emtpy.");

		mOrder = order;
		return this;
	}

	public HistoryListApiCommand tid(String tid) {
		if(TextUtils.isEmpty(tid))
			throw new IllegalArgumentException("HistoryListApiCommand order argument cannot be null or emtpy.");

		mTid = tid;
		return this;
	}

	public HistoryListApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("FriendsApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<JsonObject> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_HISTORY);
		// tid refuses empty strings, so mTid is empty only if tid was never called. In that case
		// the four-argument overload runs, while tid("t9") sends the five-argument one with "t9"
		// between order and credential.
		return (TextUtils.isEmpty(mTid)) ?
				   ((HistoryApiEndpoint)api.endpoint()).historyList(COMMAND, mLimit, mOrder, mCredential)
				   : ((HistoryApiEndpoint)api.endpoint()).historyList(COMMAND, mLimit, mOrder, mTid, mCredential);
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
