/*
 * Resolves a JSON array of Facebook friends to app users. Each entry's id and name are read, every
 * non-empty id is looked up on the user endpoint, and each reply's uid is combined with that id
 * and name into a FacebookFriendModel. The per-friend lookups are zipped into one observable that
 * emits a single list once every lookup has produced a value. execute then passes that observable
 * to the call event or subscribes it on the IO scheduler.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.model.FacebookFriendModel;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;
import com.zalleria.alo.network.endpoint.UserApiEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class LookupFacebookIdApiCommand extends RestApiCommand<List<FacebookFriendModel>> {

    /**
     * Must be set through facebookId before buildApi, because its length is read without a null
     * check. Each element is expected to be an object with string id and name fields.
     */
    private JSONArray mFacebookSet;

    public LookupFacebookIdApiCommand() {
    }

    public LookupFacebookIdApiCommand facebookId(JSONArray set) {
        this.mFacebookSet = set;
        return this;
    }

    @Override
    public Observable<List<FacebookFriendModel>> buildApi() {
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_USER);

        List<Observable<FacebookFriendModel>> observables = new ArrayList<>();

        for (int i = 0; i < mFacebookSet.length(); i++) {
            final String finalFacebookId;
            final String finalDisplayName;

            // An entry that is not an object or lacks id or name is logged and skipped, so it adds
            // no lookup. For example, three entries with one missing name yield two requests.
            try {
                JSONObject object = mFacebookSet.getJSONObject(i);
                finalFacebookId = object.getString("id");
                finalDisplayName = object.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // Entries with an empty id are also skipped rather than sent.
            if (!TextUtils.isEmpty(finalFacebookId)) {
                Observable<FacebookFriendModel> observable = ((UserApiEndpoint) api.endpoint())
                        .lookUpFacebookId(finalFacebookId, "YOUR_API_KEY")
                        .map(new Func1<JsonObject, FacebookFriendModel>() {
                            @Override
                            public FacebookFriendModel call(JsonObject jsonObject) {
                                String uid = jsonObject.get("uid").getAsString();
                                FacebookFriendModel model = new FacebookFriendModel(uid, finalFacebookId, finalDisplayName, false);
                                return model;
                            }
                        });
                observables.add(observable);
            }
        }

        // zip waits for one value from every lookup and emits them together, so a lookup that
        // errors fails the whole list. The list follows the array order of the entries that were
        // kept.
        Observable<List<FacebookFriendModel>> listObservable = Observable.zip(observables, new FuncN<List<FacebookFriendModel>>() {
            @Override
            public List<FacebookFriendModel> call(Object... args) {
                List<FacebookFriendModel> models = new ArrayList<>();

                for(Object obj : args) {
                    // Every zipped value comes from the map above; the instanceof check guards the
                    // cast.
                    if (obj instanceof FacebookFriendModel) {
                        models.add((FacebookFriendModel) obj);
                    }
                }

                return models;
            }
        });

        return listObservable;
    }

    @Override
    public void execute() {
        Observable<List<FacebookFriendModel>> api = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }
}
