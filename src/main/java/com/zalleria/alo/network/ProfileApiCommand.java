/*
 * Loads the profile of the user identified by fid from the profile endpoint, using a credential to
 * authenticate. Both values are set through chained setters that reject null or empty strings.
 * buildApi passes them to profile, and execute either hands the observable to the registered call
 * event or subscribes it on the IO scheduler, discarding the response and errors.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.ProfileApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class ProfileApiCommand extends RestApiCommand<ProfileApiResponse> {

    /**
     * Identifies whose profile is requested; it is passed to profile ahead of the credential.
     */
    private String mFid;
    private String mCredential;

    public ProfileApiCommand() {
    }

    public ProfileApiCommand fid(String fid) {
        if (TextUtils.isEmpty(fid)) {
            throw new IllegalArgumentException("ProfileApiCommand fid argument cannot be null or empty.");
        }
        this.mFid = fid;
        return this;
    }

    public ProfileApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        this.mCredential = credential;
        return this;
    }

    @Override
    public Observable<ProfileApiResponse> buildApi() {
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);
        return ((ProfileApiEndpoint) api.endpoint()).profile(mFid, mCredential);
    }

    @Override
    public void execute() {
        Observable<ProfileApiResponse> api = buildApi();

        // Callers who need the ProfileApiResponse must register a call event, because the fallback
        // subscription ignores it.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
