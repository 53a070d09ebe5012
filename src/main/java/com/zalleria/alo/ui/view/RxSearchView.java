/*
 * Adapts a SearchView to RxJava 1: two factory methods wrap it in Observables whose subscription
 * logic lives in separate OnSubscribe classes, and a third returns an Action1 that writes values
 * back into the view. The class holds no state and cannot be instantiated.
 */
package com.zalleria.alo.ui.view;

import androidx.appcompat.widget.SearchView;

import rx.Observable;
import rx.functions.Action1;

public final class RxSearchView {

    public static Observable<SearchViewQueryTextEvent> queryTextChangeEvents(SearchView view) {
        Preconditions.checkNotNull(view, "view == null");
        return Observable.create(new SearchViewQueryTextChangeEventsOnSubscribe(view));
    }

    public static Observable<CharSequence> queryTextChanges(SearchView view) {
        Preconditions.checkNotNull(view, "view == null");
        return Observable.create(new SearchViewQueryTextChangesOnSubscribe(view));
    }

    /**
     * Each call of the returned action passes its value to setQuery, and when submit is true the
     * SearchView also submits it.
     */
    public static Action1<? super CharSequence> query(SearchView view, final boolean submit) {
        Preconditions.checkNotNull(view, "view == null");
        return new Action1<CharSequence>() {
            @Override
            public void call(CharSequence query) {
                view.setQuery(query, submit);
            }
        };
    }

    private RxSearchView() {
        throw new AssertionError("No instances.");
    }
}
