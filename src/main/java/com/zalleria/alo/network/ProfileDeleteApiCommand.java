/*
 * Sends a request that deletes the profile item in a given slot. slot and credential store their
 * values and return this for chaining, and buildApi passes both to the profile endpoint's delete
 * call. execute runs buildApi and gives the result to the hook, or subscribes to it when no hook
 * is set. Call both setters first, or null is sent in their place.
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

public class ProfileDeleteApiCommand extends RestApiCommand<JsonObject>
{
    private String mSlot;
    private String mCredential;

    public ProfileDeleteApiCommand slot(String slot)
    {
        // Null is rejected, but an empty slot string is allowed.
        if (slot == null)
        {
            throw new IllegalArgumentException("ProfileDeleteApiCommand file argument cannot be null or empty.");
        }
        mSlot = slot;
        return this;
    }

    public ProfileDeleteApiCommand credential(String credential)
    {
        if (TextUtils.isEmpty(credential))
        {
            throw new IllegalArgumentException("ProfileDeleteApiCommand credential argument cannot be null or empty.");
        }

        // Stored as given. Unlike in the upload commands, it is not wrapped in a form part or
        // passed through Urls.encode.
        mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi()
    {
        RestApiEndpoint api =   RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);
        // The endpoint is looked up again on each call, so each call returns a new Observable from
        // it.
        return ((ProfileApiEndpoint)api.endpoint()).delete(mSlot, mCredential);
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
