/*
 * Sends a request that changes the profile display name. displayname and credential store their
 * values and return this. buildApi hands both values to the profile endpoint's updateDisplayName.
 * execute runs buildApi and either passes the Observable to the hook or subscribes to it. Call
 * both setters before execute, because a field that was never set goes out as null.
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

public class ProfileDisplayNameUpdateApiCommand extends RestApiCommand<JsonObject>
{
    private String mDisplayName;
    private String mCredential;

    public ProfileDisplayNameUpdateApiCommand displayname(String displayname)
    {
        // Only null fails here, so an empty name is passed through, which the credential check
        // does not allow.
        if (displayname == null)
        {
            throw new IllegalArgumentException("ProfileDisplayNameUpdateApiCommand file argument cannot be null or empty.");
        }
        mDisplayName = displayname;
        return this;
    }

    public ProfileDisplayNameUpdateApiCommand credential(String credential)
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
        // The cast needs the TYPE_PROFILE endpoint to be a ProfileApiEndpoint, or it throws
        // ClassCastException.
        return ((ProfileApiEndpoint)api.endpoint()).updateDisplayName(mDisplayName, mCredential);
    }

    @Override
    public void execute()
    {
        Observable observable = buildApi();

        // A set hook receives the observable unsubscribed and owns its threading. Otherwise it
        // runs on io with no callbacks and its response and any error are ignored.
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
