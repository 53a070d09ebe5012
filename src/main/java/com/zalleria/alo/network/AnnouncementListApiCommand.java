/*
 * Builds and runs a "list" request against the history endpoint. Callers chain limit, order, tid
 * and credential, then call execute. execute builds the observable with buildApi and either hands
 * it to mApiCallEvent or subscribes to it itself. tid is optional and picks which announcementList
 * overload is used.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.HistoryApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AnnouncementListApiCommand extends RestApiCommand<JsonObject> {
	private static final String COMMAND = "list";
	/**
	 * Stays 0 if limit is never called; no range check is made.
	 */
	private int mLimit;
	private String mOrder;
	private String mTid;
	private String mCredential;

	public AnnouncementListApiCommand() {
	}

	public AnnouncementListApiCommand limit(int limit) {
		mLimit = limit;
		return this;
	}

	public AnnouncementListApiCommand order(String order) {
		if(TextUtils.isEmpty(order))
			throw new IllegalArgumentException("AnnouncementListApiCommand order argument cannot be null or emtpy.");

		mOrder = order;
		return this;
	}

	public AnnouncementListApiCommand tid(String tid) {
		if(TextUtils.isEmpty(tid))
			throw new IllegalArgumentException("AnnouncementListApiCommand order argument cannot be null or emtpy.");

		mTid = tid;
		return this;
	}

	public AnnouncementListApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("AnnouncementListApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<JsonObject> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_HISTORY);
		// tid rejects empty input, so mTid is empty only when tid was never called. With no tid
		// the four-argument call runs, while tid("t1") gives the five-argument one. Order and
		// credential are not checked here. The cast needs TYPE_HISTORY to map to a
		// HistoryApiEndpoint.
		return (TextUtils.isEmpty(mTid))?
				   ((HistoryApiEndpoint)api.endpoint()).announcementList(COMMAND, mLimit, mOrder, mCredential)
				   : ((HistoryApiEndpoint)api.endpoint()).announcementList(COMMAND, mLimit, mOrder, mTid, mCredential);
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
				.subscribe();
		}
	}
}
