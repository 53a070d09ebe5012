/*
 * Sends one friend action to the friend endpoint: the action name in command, the target in fid,
 * and the user's credential. All three are set through chained setters that reject null or empty
 * strings. execute then builds the request and either starts it or hands it off. The response is
 * parsed into FriendsApiResponse.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.FriendsApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class FriendsApiCommand extends RestApiCommand<FriendsApiResponse> {
	private String mCommand;
	private String mFid;
	private String mCredential;

	public FriendsApiCommand() {
	}

	/**
	 * The command string goes unchanged into the first argument of commandFriend; no list of
	 * allowed values is checked here.
	 */
	public FriendsApiCommand command(String command) {
		if(TextUtils.isEmpty(command))
			throw new IllegalArgumentException("FriendsApiCommand command argument cannot be null or empty.");

		mCommand = command;
		return this;
	}

	public FriendsApiCommand fid(String fid) {
		if(TextUtils.isEmpty(fid))
			throw new IllegalArgumentException("FriendsApiCommand fid argument cannot be null or empty.");

		mFid = fid;
		return this;
	}

	public FriendsApiCommand credential(String credential) {
		if(TextUtils.isEmpty(credential))
			throw new IllegalArgumentException("FriendsApiCommand credential argument cannot be null or empty.");

		mCredential = credential;
		return this;
	}

	@Override
	public Observable<FriendsApiResponse> buildApi() {
		RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_FRIEND);
		// A field whose setter was never called is still null here. The cast requires TYPE_FRIEND
		// to map to a FriendsApiEndpoint, or a ClassCastException is thrown.
		return ((FriendsApiEndpoint)api.endpoint()).commandFriend(mCommand, mFid, mCredential);
	}

	@Override
	public void execute() {
		// The request starts only on subscription. A registered listener receives the unsubscribed
		// observable. Without one, this subscribes on io, observes on main and ignores the
		// response and any error.
		Observable<FriendsApiResponse> api = buildApi();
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
