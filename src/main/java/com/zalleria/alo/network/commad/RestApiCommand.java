/*
 * Base for REST commands whose subclasses return an RxJava Observable from buildApi. A callback
 * set through event() can receive that Observable so the caller decides how to subscribe.
 */
package com.zalleria.alo.network.commad;

import rx.Observable;

public abstract class RestApiCommand<T> extends RestBaseCommand {

    protected ApiCallEvent mApiCallEvent;

    public RestApiCommand event(ApiCallEvent<T> event) {
        this.mApiCallEvent = event;
        return this;
    }

    public abstract Observable<T> buildApi();

    public interface ApiCallEvent<D> {
        void onApiCall(RestApiCommand<? extends D> command, Observable<D> api);
    }
}
