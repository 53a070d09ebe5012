/*
 * Retry policy for RxJava 1 retryWhen during login: each upstream error becomes either a timer
 * that resubscribes the source after retryDelayMillis, or an error that ends the stream.
 */
package com.zalleria.alo.ui;

import com.zalleria.alo.util.AppLog;

import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.functions.Func1;

public class AuthLoginRetry implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private final int maxRetries;
    private final int retryDelayMillis;
    /**
     * Counts errors over the whole life of the instance and is never reset, so an instance reused
     * across subscriptions shares one budget.
     */
    private int retryCount;

    public AuthLoginRetry(int maxRetries, int retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
        this.retryCount = 0;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> observable) {
        return observable.flatMap(new Func1<Throwable, Observable<?>>() {
            @Override
            public Observable<?> call(Throwable throwable) {
                AppLog.i("[AUTH]", "retrying error: " + throwable);

                // Pre-increment means maxRetries 3 allows two retries: errors one and two give
                // counts 1 and 2, the third gives 3 and fails; maxRetries of 1 or less never
                // retries.
                if (++retryCount < maxRetries) {
                    // When this Observable calls onNext, the original
                    // Observable will be retried (i.e. re-subscribed).
                    AppLog.i("[AUTH]", "retrying authorize with delay: " + retryCount);
                    if(throwable instanceof HttpException) {
                        final HttpException httpException = (HttpException) throwable;
                        final int code = httpException.code();
                        // Only these status codes are retried; any other HTTP error ends the
                        // stream at once, although it has already used one count, while any
                        // non-HTTP throwable is retried.
                        if(code == 1003 || code == 502 || code == 503 || code == 504) {
                            return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                        } else {
                            return Observable.error(throwable);
                        }

                    } else {
                        return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                    }
                }

                // Max retries hit. Just pass the error along.
                return Observable.error(throwable);
            }
        });
    }
}
