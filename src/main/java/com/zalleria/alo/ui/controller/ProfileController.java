/*
 * Fetches a user's profile from the REST API and leaves the handling of the result to subclasses.
 * requestUserInfo reads the stored login credential and builds a profile command for the target
 * id. When the command hands back its response observable, the request runs on the IO scheduler
 * and its result is delivered on the main thread. A success goes to onUserInfoLoadFinished; a
 * failure is logged, shown as a toast and passed to onLoadError. errorEvent is also used by
 * subclasses for their own requests.
 */
package com.zalleria.alo.ui.controller;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.network.ProfileApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class ProfileController {

	public static final String TYPE_ME = "me";


	public void requestUserInfo(String targetId) {

		// When no credential is stored, an empty string is sent.
		String credential = AloApplicationPrefs.getPrefs().getString("app_login_credential", "");

		new ProfileApiCommand()
				.fid(targetId)
				.credential(credential)
				.event(new RestApiCommand.ApiCallEvent<ProfileApiResponse>() {
					@Override
					public void onApiCall(final RestApiCommand<? extends ProfileApiResponse> apiCommand, Observable<ProfileApiResponse> apiResponse) {
						AppLog.i("[ALOREST]", "<ProfileApiResponse> onApiCall(): api command type is " + apiCommand.getClass().getCanonicalName());
						apiResponse.subscribeOn(Schedulers.io())
						           .observeOn(AndroidSchedulers.mainThread())
						           .subscribe(
								           new Subscriber<ProfileApiResponse>() {

									           @Override
									           public void onError(Throwable t) {
										           errorEvent("ProfileApiResponse", t);
										           onLoadError();
									           }

									           @Override
									           public void onCompleted() {

									           }
									           @Override
									           public void onNext(ProfileApiResponse profileApiResponse) {
										           onUserInfoLoadFinished(profileApiResponse);
									           }
								           }
						           );
					}
				})
				.execute();
	}

	protected void errorEvent(String which, Throwable t) {
		String errMsg = "<" + which + "> onError()";

		// HTTP errors add their status code to the log message. IO errors add nothing, and any
		// other error adds its toString. The same connection-delay toast is shown in every case.
		if (t instanceof HttpException) {
			HttpException error = (HttpException) t;
			//error
			errMsg += ": code " + error.code() + " response : " + error.toString();

		} else if (t instanceof IOException) {
			//network

		} else {
			errMsg += ": code " + t.toString();
		}
		Toast.makeText(AndroidContext.instance().getApplication(), R.string.connection_delay, Toast.LENGTH_LONG).show();

		AppLog.i("[ALOREST]", errMsg);

	}

	protected abstract void onLoadError();

	protected abstract void onUserInfoLoadFinished(@NonNull ProfileApiResponse response);
}
