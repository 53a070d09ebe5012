/*
 * Requests the friends list from the friend endpoint, parsed into FriendsListApiResponse. The
 * caller sets a timestamp and a credential. execute then builds the request and either gives it to
 * mApiCallEvent or subscribes with empty actions.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.FriendsListApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.FriendsApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class FriendsListApiCommand extends RestApiCommand<FriendsListApiResponse> {
	private String mCredential;
	/**
	 * Defaults to 0 when timestamp is never called; any long is accepted, including negative
	 * values.
	 */
	private long mTimestamp;

	public FriendsListApiCommand() {
	}

	public FriendsListApiCommand timestamp(long timestamp) {
		mTimestamp = timestamp;
		return this;
	}

	public FriendsListApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("FriendsListApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<FriendsListApiResponse> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_FRIEND);

		// friendsList shares the friend endpoint and its cast with FriendsApiCommand; only the
		// method and its parameters differ.
		return ((FriendsApiEndpoint)api.endpoint())
				   .friendsList(mTimestamp, mCredential);
	}

	@Override
	public void execute() {
		Observable<FriendsListApiResponse> api = buildApi();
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
