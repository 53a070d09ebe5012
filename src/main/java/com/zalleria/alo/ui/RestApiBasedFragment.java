/*
 * Base class for fragments that call REST APIs through RxJava. It keeps a MultipleSubscription
 * that tracks subscriptions by tag and unsubscribes all of them in onDestroy. It loads the
 * application Prefs at construction and the stored login credential in onCreate. Subclasses also
 * get helpers to hide the keyboard, rebuild the fragment, cancel one tagged subscription, and
 * report request errors with a log line and a toast.
 */
package com.zalleria.alo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.common.MultipleSubscription;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;

/**
 * [ALO] REST API 사용하는 프레그먼트의 기본이 되는 클래스
 * 1. RX Lifecycle 처리
 * 2. SharedPrefs 헬퍼
 */
public abstract class RestApiBasedFragment extends Fragment {

    private MultipleSubscription multipleSubscription;
    private Prefs prefs;
    private String mLoginCredential;

    public RestApiBasedFragment() {
        multipleSubscription = new MultipleSubscription();
        // Fetched in the constructor, so getPrefs works before onCreate.
        prefs = SoftFactory.get().getApplicationPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to an empty string when nothing is stored; getLoginCredential returns null
        // before onCreate runs.
        mLoginCredential = getPrefs().getString("app_login_credential", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( multipleSubscription != null )
            multipleSubscription.unsubscribe();
    }

    public MultipleSubscription getMultipleSubscription() {
        return multipleSubscription;
    }

    public Prefs getPrefs() {
        return prefs;
    }

    public String getLoginCredential() {
        return mLoginCredential;
    }

    protected void hideSoftKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( getActivity().getCurrentFocus().getApplicationWindowToken(), 0);
    }

    protected void refreshFragment(){
        // Detaching and re-attaching in one transaction makes the fragment recreate its view.
        getFragmentManager().beginTransaction()
                .detach(this)
                .attach(this)
                .commit();
    }

    protected void unSubscribeListener(String tag){
        AppLog.i("[AUTH]", "onCompleted()");
        // An unknown tag does nothing; a found subscription is unsubscribed and then removed from
        // tracking.
        Subscription s = multipleSubscription.getSubscription(tag);
        if( s != null ) {
            s.unsubscribe();
            multipleSubscription.remove(tag);
        }
    }

    protected void errorEvent(String TAG, Throwable e) {
        String show = "<" + TAG + "> " + "onError()";

        // For example, TAG "Login" with HTTP 404 gives "<Login> onError(): code 404 response : "
        // plus the exception text. An IOException leaves only "<Login> onError()".
        if (e instanceof HttpException) {
            HttpException he = (HttpException) e;
            show += ": code " + he.code() + " response : " + he.toString();
        } else if (e instanceof IOException) {

        } else {
            show += ": code " + e.toString();
        }

        // The same connection-delay toast appears for every error type, using the application
        // context.
        Toast.makeText(AndroidContext.instance().getApplication(), R.string.connection_delay, Toast.LENGTH_LONG).show();

        AppLog.i("[ALOREST]", show);
    }
}
