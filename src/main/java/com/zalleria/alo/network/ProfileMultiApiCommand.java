/*
 * Fetches several profiles at once and gathers them into one list. models stores the friends list
 * and credential stores the credential. buildApi makes one profile request per friend uid and zips
 * them, so a single list is emitted once every request has emitted. execute routes the combined
 * Observable to the hook or subscribes to it. models must be set before buildApi runs.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.zalleria.alo.model.FacebookFriendModel;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.ProfileApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class ProfileMultiApiCommand extends RestApiCommand<List<ProfileApiResponse>>
{
    private List<FacebookFriendModel> mFacebookFriends;
    private String                    mCredential;

    public ProfileMultiApiCommand models(List<FacebookFriendModel> friends)
    {
        // The list is not checked here; a null list makes buildApi throw NullPointerException when
        // it loops.
        mFacebookFriends = friends;
        return this;
    }

    public ProfileMultiApiCommand credential(String credential)
    {
        if (TextUtils.isEmpty(credential))
        {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        mCredential = credential;
        return this;
    }

    @Override
    public Observable<List<ProfileApiResponse>> buildApi()
    {
        RestApiEndpoint api =  RestApiFactory.get()
                .getApi(RestApiEndpoint.TYPE_PROFILE);

        List list = new ArrayList<>();
        for(FacebookFriendModel model : mFacebookFriends)
        {
            // Makes one Observable per friend, in list order, and all of them use the same
            // credential.
            list.add(((ProfileApiEndpoint)api.endpoint()).profile(model.getUid(), mCredential));
        }

        // collect all profile responses once every request has completed
        return Observable.zip(list, new FuncN<List<ProfileApiResponse>>() {
            @Override
            public List<ProfileApiResponse> call(Object... args) {
                List<ProfileApiResponse> list = new ArrayList<ProfileApiResponse>();
                // The args arrive in the order of the friends list, so friends [A, B] give
                // [profile A, profile B]. Anything that is not a ProfileApiResponse, such as null,
                // is skipped, so the result can be shorter than the friends list.
                for(Object arg : args)
                {
                    if(arg instanceof ProfileApiResponse)
                    {
                        list.add((ProfileApiResponse)arg);
                    }
                }
                return list;
            }
        });
    }

    @Override
    public void execute()
    {
        Observable observable = buildApi();

        // A hook receives the Observable unsubscribed. Otherwise the requests run on io with empty
        // callbacks, so the combined list and any error are discarded.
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
