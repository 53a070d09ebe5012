package com.zalleria.alo.common;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

/**
 * Running subscriptions kept by key, so a caller can cancel the one under a key or all at once.
 * add() replaces an entry under the same key without cancelling it; callers cancel and remove the
 * old one first.
 */
public class MultipleSubscription {

    private final Map<String, Subscription> mSubscriptions = new HashMap<>();

    public synchronized void add(String key, Subscription subscription) {
        mSubscriptions.put(key, subscription);
    }

    /**
     * Null when nothing is kept under key.
     */
    public synchronized Subscription getSubscription(String key) {
        return mSubscriptions.get(key);
    }

    /**
     * Drops the entry without cancelling it.
     */
    public synchronized void remove(String key) {
        mSubscriptions.remove(key);
    }

    /**
     * Cancels every kept subscription and empties the set.
     */
    public synchronized void unsubscribe() {
        for (Subscription subscription : mSubscriptions.values()) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
        mSubscriptions.clear();
    }
}
