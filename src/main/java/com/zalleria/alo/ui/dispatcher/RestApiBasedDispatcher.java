/*
 * Base for screen dispatchers that make REST calls through RxJava. It holds the application prefs,
 * a keyed registry of live subscriptions, and the login credential read in onCreate. Subclasses
 * register each call's subscription under a key, drop it with unSubscribeListener when the stream
 * completes, and send failures to errorEvent for logging. onDestroy unsubscribes whatever is still
 * registered.
 */
package com.zalleria.alo.ui.dispatcher;

import android.os.Bundle;

import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.common.MultipleSubscription;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;

public abstract class RestApiBasedDispatcher {

    private Prefs prefs = SoftFactory.get().getApplicationPrefs();

    private MultipleSubscription multipleSubscription = new MultipleSubscription();

    public String getLoginCredential() {
        return mLoginCredential;
    }

    /**
     * Null until onCreate runs. After that it holds the stored credential, or an empty string when
     * none is saved.
     */
    private String mLoginCredential;

    public void onCreate(Bundle savedInstanceState) {
        mLoginCredential = this.getPrefs().getString("app_login_credential", "");
    }

    public void onDestroy() {
        if (multipleSubscription != null) {
            multipleSubscription.unsubscribe();
        }
    }

    public MultipleSubscription getMultipleSubscription() {
        return multipleSubscription;
    }

    public Prefs getPrefs() {
        return this.prefs;
    }

    /**
     * An unknown key does nothing. A found subscription is unsubscribed and its entry removed, so
     * the key can be used again.
     */
    protected void unSubscribeListener(String key) {
        Subscription subscription = getMultipleSubscription().getSubscription(key);
        if (subscription != null) {
            subscription.unsubscribe();
            multipleSubscription.remove(key);
        }
    }

    protected void errorEvent(String tag, Throwable e) {
        // For example, tag "requestInbox" with an HTTP 404 logs "<requestInbox> onError(): code
        // 404 response : ...". IO errors keep only the tag prefix.
        String errorMessage = "<" + tag + "> onError()";
        // We had non-2XX http error
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            errorMessage += ": code " + httpException.code() + " response : " + httpException.toString();
        }
        // A network or conversion error happened
        else if (e instanceof IOException) {

        } else {
            errorMessage += ": code " + e.toString();
        }
        AppLog.i("[INAPP]", errorMessage);

    }

}
