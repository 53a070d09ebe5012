package com.zalleria.alo.ui.event;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide event bus. Posted events go to the subscribers of their class at the time of the
 * post; nothing is kept for later subscribers. post may be called from any thread.
 */
public class RxEventFactory {
    private static final RxEventFactory sInstance = new RxEventFactory();

    private final Subject<Object, Object> mBus = new SerializedSubject<Object, Object>(PublishSubject.create());

    private RxEventFactory() {
    }

    public static RxEventFactory get() {
        return sInstance;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    /**
     * Receives the events of the given class (and its subclasses) on the posting thread.
     */
    public <T> Subscription subscribe(Class<T> eventClass, Action1<T> onNext) {
        return mBus.ofType(eventClass).subscribe(onNext);
    }

    /**
     * Receives the events of the given class (and its subclasses) on the given scheduler.
     */
    public <T> Subscription subscribe(Class<T> eventClass, Action1<T> onNext, Scheduler scheduler) {
        return mBus.ofType(eventClass).observeOn(scheduler).subscribe(onNext);
    }
}
