package com.zalleria.alo.network.commad;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.RestApiFactory;
import com.zalleria.alo.network.endpoint.ParamsApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the random-chat parameter lists (type 2) for the device's language and country. The
 * response stays a raw Gson tree; ParamsApiResponse parses it.
 */
public class ParamsApiCommand extends RestApiCommand<JsonObject> {

    @Override
    public Observable<JsonObject> buildApi() {
        ParamsApiEndpoint endpoint = (ParamsApiEndpoint) RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PARAMS).endpoint();
        Locale locale = Locale.getDefault();

        return endpoint.params(locale.getLanguage(), locale.getCountry(), "YOUR_APP_CREDENTIAL");
    }

    /**
     * With an event set, the caller receives the observable unsubscribed. Without one, it runs on
     * io and the response is dropped.
     */
    @Override
    public void execute() {
        Observable<JsonObject> observable = buildApi();

        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, observable);
        } else {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }
}
