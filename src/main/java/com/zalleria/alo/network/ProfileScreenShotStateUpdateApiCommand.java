/*
 * Sends a request that turns the profile screenshot setting on or off. state maps a Boolean to the
 * string on or off, and credential stores the credential. buildApi passes both values to
 * updateScreenShotState on the profile endpoint, and execute dispatches the resulting Observable.
 * Call both setters before execute.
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

public class ProfileScreenShotStateUpdateApiCommand extends RestApiCommand<JsonObject>
{
    private String mState;
    private String mCredential;

    public ProfileScreenShotStateUpdateApiCommand state(Boolean state)
    {
        // true becomes on and false becomes off; a null Boolean throws NullPointerException when
        // it is unboxed.
        mState = (state?"on":"off");
        return this;
    }

    public ProfileScreenShotStateUpdateApiCommand credential(String credential)
    {
        if (TextUtils.isEmpty(credential))
        {
            throw new IllegalArgumentException("ProfileScreenShotStateUpdateApiCommand credential argument cannot be null or empty.");
        }

        // Kept as given, without Urls.encode.
        mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi()
    {
        RestApiEndpoint api =   RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);
        // Casts the TYPE_PROFILE endpoint to ProfileApiEndpoint; an endpoint of any other type
        // throws ClassCastException.
        return ((ProfileApiEndpoint)api.endpoint()).updateScreenShotState(mState, mCredential);
    }

    @Override
    public void execute()
    {
        Observable observable = buildApi();

        // A set hook receives the observable unsubscribed. Otherwise the call runs on io with no
        // callbacks, so its response and any error are ignored.
        if(mApiCallEvent != null)
        {
            mApiCallEvent.onApiCall(this, observable);
        }
        else
        {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}
