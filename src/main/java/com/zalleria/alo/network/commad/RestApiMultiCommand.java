/*
 * Adds a table of callbacks keyed by class. addEvent registers a callback, and onMultiEvent passes
 * an Observable, with this command, to the callback stored for a given class.
 */
package com.zalleria.alo.network.commad;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

public abstract class RestApiMultiCommand<T> extends RestApiCommand<T> {

    /**
     * Holds one callback per class; calling addEvent again with the same class replaces the
     * earlier one.
     */
    private Map<Class<? extends T>, ApiCallEvent<T>> mMap = new HashMap<>();

    public void addEvent(Class<? extends T> clazz, ApiCallEvent<T> func) {
        mMap.put(clazz, func);
    }

    /**
     * Returns false when no callback is registered for the class, leaving the caller to handle the
     * Observable itself.
     */
    protected boolean onMultiEvent(Class<? extends T> clazz, Observable<T> observable) {

        ApiCallEvent<T> function = mMap.get(clazz);

        if (function != null) {
            function.onApiCall(RestApiMultiCommand.this, observable);
            return true;
        } else {
            return false;
        }
    }
}
