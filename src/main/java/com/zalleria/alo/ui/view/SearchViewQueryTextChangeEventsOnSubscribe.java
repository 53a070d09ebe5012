/*
 * Adapts a SearchView's query callbacks into an RxJava 1 stream of SearchViewQueryTextEvent, where
 * each event's flag tells a submit from a plain change. Each subscription installs its own
 * listener and registers a main-thread subscription that clears it.
 */
package com.zalleria.alo.ui.view;

import androidx.appcompat.widget.SearchView;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Emits the current query on subscription, then one event per text change or submit. The
 * listener is removed when the subscriber unsubscribes.
 */
final class SearchViewQueryTextChangeEventsOnSubscribe
        implements Observable.OnSubscribe<SearchViewQueryTextEvent> {
    final SearchView view;

    SearchViewQueryTextChangeEventsOnSubscribe(SearchView view) {
        this.view = view;
    }

    @Override
    public void call(final Subscriber<? super SearchViewQueryTextEvent> subscriber) {
        // Throws unless called on the main thread, because the view's listener may only be set
        // from there.
        MainThreadSubscription.verifyMainThread();

        SearchView.OnQueryTextListener watcher = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // After emitting, true marks the change as handled; once the subscriber has
                // unsubscribed, false leaves the change to the SearchView.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(SearchViewQueryTextEvent.create(view, s, false));
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!subscriber.isUnsubscribed()) {
                    // The event carries view.getQuery() rather than the callback's argument, and
                    // its submit flag is set.
                    subscriber.onNext(SearchViewQueryTextEvent.create(view, view.getQuery(), true));
                    return true;
                }
                return false;
            }
        };

        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                view.setOnQueryTextListener(null);
            }
        });

        // A SearchView holds a single query listener, so a later subscription on the same view
        // replaces this one.
        view.setOnQueryTextListener(watcher);

        // Emit initial value.
        subscriber.onNext(SearchViewQueryTextEvent.create(view, view.getQuery(), false));
    }
}
