/*
 * Sends one profile request that carries a slot and a credential through the endpoint's
 * coypToDefault call. slot and credential check and store their values and return this for
 * chaining. buildApi gets the profile endpoint and makes the call, and execute hands the
 * Observable to the hook or subscribes to it. Fields that were never set are sent as null.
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

public class ProfileSlotToDefaultApiCommand extends RestApiCommand<JsonObject>
{
    private String mSlot;
    private String mCredential;

    public ProfileSlotToDefaultApiCommand slot(String slot)
    {
        // An empty slot string is accepted; only null is rejected.
        if (slot == null)
        {
            throw new IllegalArgumentException("ProfileSlotToDefaultApiCommand file argument cannot be null or empty.");
        }
        mSlot = slot;
        return this;
    }

    public ProfileSlotToDefaultApiCommand credential(String credential)
    {
        if (TextUtils.isEmpty(credential))
        {
            throw new IllegalArgumentException("ProfileSlotToDefaultApiCommand credential argument cannot be null or empty.");
        }

        // Stored without encoding.
        mCredential = credential;
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi()
    {
        RestApiEndpoint api =   RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);
        // ClassCastException results if the TYPE_PROFILE endpoint is not a ProfileApiEndpoint.
        return ((ProfileApiEndpoint)api.endpoint()).coypToDefault(mSlot, mCredential);
    }

    @Override
    public void execute()
    {
        Observable observable = buildApi();

        // A set hook receives the observable unsubscribed and owns its threading. Otherwise it
        // runs on io and its response and any error are ignored.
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
