package com.zalleria.alo.ui.view;

import androidx.appcompat.widget.SearchView;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Emits the current query on subscription, then the text after every change. Submits are left
 * to the SearchView. The listener is removed when the subscriber unsubscribes.
 */
final class SearchViewQueryTextChangesOnSubscribe implements Observable.OnSubscribe<CharSequence> {
    final SearchView view;

    SearchViewQueryTextChangesOnSubscribe(SearchView view) {
        this.view = view;
    }

    @Override
    public void call(final Subscriber<? super CharSequence> subscriber) {
        MainThreadSubscription.verifyMainThread();

        SearchView.OnQueryTextListener watcher = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(s);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };

        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                view.setOnQueryTextListener(null);
            }
        });

        view.setOnQueryTextListener(watcher);

        // Emit initial value.
        subscriber.onNext(view.getQuery());
    }
}
