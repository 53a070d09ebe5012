/*
 * Sends the whatsup text together with a credential through the profile endpoint's updateWhatsUp
 * call. whatsup and credential store their values and return this for chaining. buildApi fetches
 * the endpoint and makes the call, and execute gives the Observable to the hook or subscribes to
 * it. Set both values before execute, or null goes out in their place.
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

public class ProfileWhatsUpUpdateApiCommand extends RestApiCommand<JsonObject>
{
    private String mWhatsUp;
    private String mCredential;

    public ProfileWhatsUpUpdateApiCommand whatsup(String whatsup)
    {
        // Null is refused but empty text is allowed, so an empty string can be sent.
        if (whatsup == null)
        {
            throw new IllegalArgumentException("ProfileDisplayNameUpdateApiCommand file argument cannot be null or empty.");
        }
        mWhatsUp = whatsup;
        return this;
    }

    public ProfileWhatsUpUpdateApiCommand credential(String credential)
    {
        if (TextUtils.isEmpty(credential))
        {
            throw new IllegalArgumentException("ProfileDisplayNameUpdateApiCommand credential argument cannot be null or empty.");
        }

        // Stored raw, with no Urls.encode step.
        mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi()
    {
        RestApiEndpoint api =   RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);
        // Throws ClassCastException if the TYPE_PROFILE endpoint is not a ProfileApiEndpoint.
        return ((ProfileApiEndpoint)api.endpoint()).updateWhatsUp(mWhatsUp, mCredential);
    }

    @Override
    public void execute()
    {
        Observable observable = buildApi();

        // A set hook receives the observable unsubscribed. Otherwise the call runs on io with
        // callbacks that ignore its response and any error.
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
