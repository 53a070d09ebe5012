/*
 * Counterpart to RestApiCommand for calls that return a Retrofit Call from executeSync. event()
 * stores a callback that receives the command together with a response value.
 */
package com.zalleria.alo.network.commad;

import retrofit2.Call;

public abstract class RestSyncApiCommand<T> extends RestBaseCommand {

    protected ApiCallEvent mApiCallEvent;

    public RestSyncApiCommand event(ApiCallEvent<T> event) {
        this.mApiCallEvent = event;
        return this;
    }

    public abstract Call<T> executeSync();

    public interface ApiCallEvent<D> {
        void onSyncApiCall(RestSyncApiCommand<? extends D> command, D response);
    }
}
