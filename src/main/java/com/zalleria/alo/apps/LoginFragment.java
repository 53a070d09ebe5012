/*
 * Runs a sign-in screen that accepts either an email and password or a Facebook or Google token
 * handed over by the parent OAuth flow, and reports each outcome to the host activity through
 * LoginEvent. Both paths build an auth command whose observable comes back in onApiCall. There the
 * request is retried, the response is saved to ChatSoftService, and the login credential is
 * exchanged for an si token that is stored in preferences. Because that chain runs on the io
 * scheduler, every view or callback update goes back to the UI thread through runOnMainThread.
 * mSubscription holds the one in-flight request, which is cancelled when a new one starts or the
 * fragment is destroyed.
 */
package com.zalleria.alo.apps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.AuthApiResponse;
import com.zalleria.alo.network.SiTokenApiCommand;
import com.zalleria.alo.network.commad.AuthIdApiCommand;
import com.zalleria.alo.network.commad.AuthOAuthApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.AuthLoginRetry;
import com.zalleria.alo.ui.OnSingleClickListener;
import com.zalleria.alo.ui.RuntimePermissionChecker;
import com.zalleria.alo.ui.view.LoginSinkFrameLayout;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implements ISinkViewHost so the keyboard action of the bound sink layout can call onLoginAction,
 * and ApiCallEvent so the auth commands it starts hand their observable back to onApiCall.
 */
public class LoginFragment extends OAuthFragment
        implements LoginSinkFrameLayout.ISinkViewHost
        , RestApiCommand.ApiCallEvent<AuthApiResponse> {

    public static final String FRAGMENT_TAG = "login";

    /**
     * Main-looper handler with two uses: onResume posts queued runnables through it, and showError
     * uses it to schedule the error hide.
     */
    private Handler mHandler = new Handler (Looper .getMainLooper ());
    /**
     * Holds work produced while the fragment may not be resumed; onResume posts every entry and
     * then clears the list, so each runnable runs once.
     */
    private List<Runnable> mQueue = new ArrayList<> ();
    /**
     * Kept as a single instance so setDelayedHide can cancel a pending hide before scheduling a
     * new one.
     */
    private Runnable mErrorMessageRunnable = new Runnable () {
        @Override
        public void run() {
            clearError ();
        }
    };

    /**
     * Both listeners are set in onAttach only when the host context implements them; the sign-up
     * button and all login reporting depend on the host implementing them.
     */
    private SignUpStepEvent mSignUpStepEvent;
    private LoginEvent mLoginEvent;

    private LoginSinkFrameLayout mLoginImeSinkLayout;

    private TextInputEditText mIdView;
    private TextInputLayout mIdContainer;
    private TextInputLayout mPwContainer;
    private EditText mPwView;
    private AppCompatImageView mLoader;
    private TextView mErrorMessage;
    private View mLoginFormView;

    /**
     * Written on the io thread inside map and read in onNext, so onNext can tell an authentication
     * failure (already reported) apart from a failed token exchange.
     */
    private boolean isSuccess;
    private Subscription mSubscription;
    /**
     * Loaded once and replayed on the form each time a button-triggered login fails validation.
     */
    private Animation mShakeAnimation;
//==============================================================================================
// Cycle
//==============================================================================================
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The two interfaces are checked on their own, so a host may implement one, both or
        // neither.
        if (context instanceof LoginEvent) {
            mLoginEvent = (LoginEvent) context;
        }
        if (context instanceof SignUpStepEvent) {
            mSignUpStepEvent = (SignUpStepEvent) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        mShakeAnimation = AnimationUtils
                .loadAnimation (AndroidContext.instance ().getApplication ()
                        , R.anim.nope_shake);
    }

    @Override
    public View onCreateView(LayoutInflater inflater
            , ViewGroup container
            , Bundle savedInstanceState) {

        View v = inflater .inflate (R.layout.fragment_login, container, false);
        mLoginFormView = v .findViewById (R.id.login_form);

        mIdView = v .findViewById (R.id.email);
        mPwView = v .findViewById (R.id.password);

        mIdContainer = v .findViewById (R.id.email_container);
        mPwContainer = v .findViewById (R.id.password_container);

        mLoader = v .findViewById (R.id.loader);

        mErrorMessage = v .findViewById (R.id.login_error);

        // All five buttons share one listener, which picks the action by view id.
        v .findViewById (R.id.login_button)
                .setOnClickListener (mOnSingleClickListener);
        v .findViewById (R.id.signup_button)
                .setOnClickListener (mOnSingleClickListener);
        v .findViewById (R.id.facebook_login_button)
                .setOnClickListener (mOnSingleClickListener);
        v .findViewById (R.id.google_login_button)
                .setOnClickListener (mOnSingleClickListener);
        v .findViewById (R.id.forgot_password)
                .setOnClickListener (mOnSingleClickListener);

        mLoginImeSinkLayout = v .findViewById (R.id.login_layout_container);
        // Registers this fragment as the layout's host; onDestroy releases it with unbind.
        mLoginImeSinkLayout .bind (this);

        return v;

    }

    @Override
    public void onResume() {
        AppLog .i ("[AUTH]", "<LoginFragment> onResume()");
        super.onResume ();
        // Runnables are posted rather than run in place, so they run after onResume has returned.
        // An example is the Google sign-in queued after a permission grant.
        for (Runnable runnable : mQueue) {
            mHandler .post (runnable);
        }
        mQueue .clear ();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState (outState);
    }

    @Override
    public void onPause() {
        AppLog .i ("[AUTH]", "<LoginFragment> onPause()");
        super.onPause ();
    }

    @Override
    public void onDestroy() {
        super.onDestroy ();
        // Cancels any in-flight request so its callbacks stop once the fragment is gone; the
        // layout check covers a destroy where onCreateView never ran.
        emptyAuthCallback ();
        if (mLoginImeSinkLayout != null) {
            mLoginImeSinkLayout .unbind ();
        }
    }
//==============================================================================================
// ISinkViewHost CallBack
//==============================================================================================
    @Override
    public void onSinkEditTextFocused(EditText focusedEditText) {

    }
//==============================================================================================
// Permission CallBack
//==============================================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        AppLog .i ("[AUTH]", "LoginFragment.onRequestPermissionsResult comes.");

        // Only request code 2 is handled here; every other code is passed to OAuthFragment.
        switch (requestCode) {

            case 2:

                // On grant, Google sign-in is deferred through mQueue to the next onResume; on
                // denial it is not started.
                if (RuntimePermissionChecker .verifyPermissions (grantResults)) {

                    mQueue .add (new Runnable () {
                        @Override
                        public void run() {

                            startGoogleCallback ();

                        }
                    });

                } else {

                    // permission was denied, Google sign-in is not started

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

    }
//==============================================================================================
// OAuthFragment CallBack
//==============================================================================================
    @Override
    public void onOAuthStart(OAuthType type) {

    }

    @Override
    public void onOAuthSuccess(OAuthType type, String accessToken) {

        // The spinner starts before the provider token is sent to the server.
        waitFormView (true, true);

        // Falls back to an empty string when no push token is stored, and that value is sent as it
        // is.
        String pushToken = SoftFactory .get () .getApplicationPrefs ()
                .getString ("app_push_token", "");

        // Only FACEBOOK and GOOGLE start a request; any other type sends nothing.
        switch (type) {

            case FACEBOOK:
                authOAuth ("facebook", accessToken, pushToken);
                break;

            case GOOGLE:
                authOAuth ("google", accessToken, pushToken);
                break;

        }
    }

    @Override
    public void onOAuthFailure(OAuthType type, String error) {

    }

    @Override
    public boolean onLoginAction() {
        // Passes viaIme as true so a validation failure moves focus without shaking the form; the
        // return value reports whether a request was started.
        return attemptLogin (true);
    }
//==============================================================================================
// RestApiCommand.ApiCallEvent CallBack
//==============================================================================================
    @Override
    public void onApiCall(RestApiCommand<? extends AuthApiResponse> command, Observable<AuthApiResponse> observable) {

        AppLog .d ("[AUTH]", "<LoginFragment> onApiCall(): api command type is "
                + command .getClass () .getSimpleName ());

        // Drops any earlier subscription, so at most one auth request is followed at a time.
        emptyAuthCallback ();

        // Reset before subscribing, so a value left over from an earlier attempt cannot reach
        // onNext.
        isSuccess = false;
        // Errors are resubscribed according to AuthLoginRetry(3, 1000). subscribeOn(io) runs the
        // whole chain off the main thread, including the blocking token call. With no observeOn,
        // the Subscriber callbacks also run on background threads, which is why every notify
        // method posts to the UI thread.
        mSubscription = observable
                .retryWhen (new AuthLoginRetry (3, 1000))
                .subscribeOn (Schedulers .io ())
                .map (new Func1<AuthApiResponse, JsonObject>() {
                    @Override
                    public JsonObject call(AuthApiResponse response) {

                        // Returning null instead of throwing keeps an auth failure out of onError,
                        // so it is reported once through notifyLoginFail and not again by
                        // onLoginError.
                        isSuccess = response.isSuccess ();
                        if (!isSuccess) {
                            notifyLoginFail ("login step.1 failed to authentication user.");
                            return null;
                        }

                        // The host is told auth is done, and the user is saved and the service
                        // initialized, before the si token exchange. A failed exchange still
                        // leaves the user saved.
                        notifyAuthCompleted (response);

                        ChatSoftService
                                .get ()
                                .saveUser (response);

                        ChatSoftService
                                .get ()
                                .initialize ();

                        JsonObject object;
                        String credential = response.getLoginCredential ();
                        // Blocks the io thread until the exchange emits. single() fails when there
                        // is no item or more than one, and that error ends in onError and
                        // onLoginError.
                        object = new SiTokenApiCommand ()
                                .credential (credential)

                                .buildApi ()
                                .toBlocking ()
                                .single ();

                        return object;

                    }
                })
                .subscribe (new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        // Reached when retries run out, when map throws, or when the token
                        // exchange fails.
                        onLoginError (e);

                    }

                    @Override
                    public void onNext(JsonObject object) {

                        // A null object with isSuccess true means the exchange itself produced
                        // null, which is reported here.
                        if (object == null) {

                            // Authentication failures were already reported in map.
                            if (isSuccess) {
                                notifyLoginFail ("failed to initialize app.");
                            }

                            return;

                        }

                        JsonElement accessTokenElement = object.get ("accessToken");
                        // A missing key, a JSON null or an empty string all fail. For example,
                        // {"accessToken": null} gives a JsonNull element, siToken stays null, and
                        // the login fails.
                        String siToken = accessTokenElement != null && !accessTokenElement.isJsonNull ()
                                ? accessTokenElement .getAsString () : null;
                        if (accessTokenElement == null || TextUtils.isEmpty (siToken)) {

                            notifyLoginFail ("failed to initialize app.");

                            return;

                        }

                        // The token is stored only after it passes the checks, and success is
                        // reported only after it is stored.
                        AloApplicationPrefs
                                .getPrefs ()
                                .putString ("si_token", siToken);

                        notifyLoginSuccess ();

                    }
                });

    }
//==============================================================================================
// Authorize
//==============================================================================================
    private boolean attemptLogin(boolean viaIme) {
        /* clear all error. */
        mIdContainer .setError (null);
        // Field errors and the banner are all cleared first, so only the results of this attempt
        // are shown.
        mPwContainer .setError (null);
        clearError ();

        String id = mIdView .getText () .toString ();
        String password = mPwView .getText () .toString ();

        View focusedView = null;

        int fault = 0;
        // The id is checked first. The password is checked only when the id passes, so at most one
        // field gets an error and focus. Example: id "abc" sets the email error and the password
        // is never read.
        if (TextUtils .isEmpty (id)) {
            mIdContainer .setError (getString (R.string.login_invalid_email));
            focusedView = mIdView;
            fault ++;
        } else {
            if (!isValidEmail (id)) {
                mIdContainer .setError (getString (R.string.login_invalid_email));
                focusedView = mIdView;
                fault ++;
            }
        }

        if (fault == 0) {
            if (TextUtils .isEmpty (password)) {
                mPwContainer .setError (getString (R.string.login_invalid_pass));
                focusedView = mPwView;
                fault ++;
            } else {
                if (!isValidPassword (password)) {
                    mPwContainer .setError (getString (R.string.signup_passwordcheck));
                    focusedView = mPwView;
                    fault ++;
                }
            }
        }

        // A non-zero fault means one of the branches above set focusedView.
        if (fault != 0) {

            focusedView .requestFocus ();
            // Only a button press shakes the form; the IME path skips the animation.
            if (!viaIme) {
                mLoginFormView .startAnimation (mShakeAnimation);
            }
            return false;

        }

        // The spinner is shown and the keyboard hidden before the request goes out.
        waitFormView (true, true);
        hideSoftInput (mLoginImeSinkLayout);

        String pushToken = SoftFactory .get () .getApplicationPrefs ()
                .getString ("app_push_token", "");

        // The command gets this fragment as its event receiver; the result arrives later through
        // onApiCall, not through this return.
        authId (id, password, pushToken);

        return true;

    }

    private boolean isValidEmail(String email) {
        String pattern =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*"
                        + "@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern p = Pattern .compile (pattern);
        Matcher m = p .matcher (email);
        return m .matches ();
    }

    private boolean isValidPassword(String password) {
        // Only the length is checked: "abcd" passes and "abc" fails.
        return password .length () >= 4;
    }

    private void waitFormView(boolean isWait, boolean animate) {

        // The drawable animation is started or stopped whatever the current visibility is.
        Drawable drawable = mLoader .getDrawable ();
        if (drawable instanceof Animatable) {
            Animatable animatedVectorDrawable = (Animatable) drawable;
            if (animate) {
                animatedVectorDrawable .start ();
            } else {
                animatedVectorDrawable .stop ();
            }
        }

        // Visibility is changed only when it differs from the wanted state.
        if ((mLoader .getVisibility () == View.VISIBLE) == isWait) {
            return;
        } else {
            if (isWait) {
                mLoader .setVisibility (View.VISIBLE);
            } else {
                mLoader .setVisibility (View.GONE);
            }
        }

    }
//==============================================================================================
// Auth Requests
//==============================================================================================
    private void authId(String id, String password, String pushToken) {

        AppLog .i ("[AUTH]", "<AuthIdApiCommand> authorize started");

        AuthIdApiCommand command = new AuthIdApiCommand ();
        command .id (id) .password (password) .pushToken (pushToken)
                .event (this)
                .execute ();

    }

    private void authOAuth(String authType, String authToken, String pushToken) {

        AppLog .i ("[AUTH]", "<AuthOAuthApiCommand> authorize started");
        AuthOAuthApiCommand command = new AuthOAuthApiCommand ();
        command .authType (authType) .authToken (authToken) .pushToken (pushToken)
                .event (this)
                .execute ();

    }
//==============================================================================================
// Send Login Event
//==============================================================================================
    private void runOnMainThread(Runnable runnable) {

        // When the fragment is detached there is no activity, and the runnable is dropped without
        // running.
        Activity activity = getActivity ();
        if (activity != null) {

            activity.runOnUiThread (runnable);

        }

    }

    private void onLoginError(final Throwable e) {

        runOnMainThread (new Runnable() {
            @Override
            public void run() {

                // Text for the host callback; a null throwable gives just the "login error: "
                // prefix.
                String message = "login error: "
                        + (e != null ? e.getMessage () : "");
                if (e instanceof HttpException) {

                    int code = ((HttpException) e) .code ();
                    // A 2xx code shows no banner. A 401 shows the invalid-user text, and any other
                    // code, such as 500, shows the wrong email or password text.
                    if (code < 200 || code >= 300) {
                        if (code == 401) {

                            showError (getString (R.string.login_invalid_user_information));

                        } else {

                            showError (getString (R.string.login_wrong_emailpass));

                        }
                    }
                    message += ": code " + code;

                } else {
                    // SocketTimeoutException is itself an IOException, so both branches show the
                    // same delay text. Other throwable types show no banner but still stop the
                    // spinner and report the failure.
                    if (e instanceof SocketTimeoutException) {

                        showError (getString (R.string.connection_delay));

                    } else if (e instanceof IOException){
                        showError (getString (R.string.connection_delay));
                    }
                }

                waitFormView (false, false);

                mLoginEvent .onAloLoginFail (message);

            }
        });

    }

    private void notifyAuthCompleted(final AuthApiResponse response) {

        runOnMainThread (new Runnable() {
            @Override
            public void run() {

                mLoginEvent .onAloAuthCompleted (response);

            }
        });

    }

    private void notifyLoginFail(String message) {

        // Copied into a final local so the anonymous Runnable can capture it.
        final String dot = message;

        runOnMainThread (new Runnable() {
            @Override
            public void run() {

                // Whatever the message says, the user always sees the connection delay text, while
                // the host gets the detailed message.
                waitFormView (false, false);
                mLoginEvent .onAloLoginFail (dot);
                showError (getString (R.string.connection_delay));

            }
        });

    }

    private void notifyLoginSuccess() {

        runOnMainThread (new Runnable() {
            @Override
            public void run() {

                mLoginEvent .onAloLoginSuccess ();

            }
        });

    }

//==============================================================================================
// Utils
//==============================================================================================
    private void emptyAuthCallback() {
        // Set to null after unsubscribing, so later calls do nothing.
        if (mSubscription != null) {
            mSubscription .unsubscribe ();
            mSubscription = null;
        }
    }

    private void clearError() {

        // Also run by mErrorMessageRunnable when the delayed hide fires.
        mErrorMessage .setText ("");
        mErrorMessage .setVisibility (View.GONE);

    }

    private void showError(String message) {

        mErrorMessage .setText (message);
        mErrorMessage .setVisibility (View.VISIBLE);
        setDelayedHide ();

    }

    private void setDelayedHide() {

        // Removing first restarts the 3000 ms timer. With two errors one second apart, the banner
        // hides three seconds after the second one.
        mHandler .removeCallbacks (mErrorMessageRunnable);
        mHandler .postDelayed (mErrorMessageRunnable, 3000);

    }
//==============================================================================================
// Click Event
//==============================================================================================
    private final OnSingleClickListener mOnSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v .getId ()) {

                case R.id.login_button:

                    // Passes viaIme as false so a validation failure shakes the form; the result
                    // is not used.
                    attemptLogin (false);

                    break;

                case R.id.signup_button:

                    mSignUpStepEvent.onSignUpStep();

                    break;

                case R.id.facebook_login_button:

                    startFacebookCallback ();

                    break;

                case R.id.google_login_button:

                    // When startPermissionCheck returns true, Google sign-in starts at once.
                    // Otherwise nothing starts here, and a later grant handled in
                    // onRequestPermissionsResult may queue it.
                    if (startPermissionCheck (
                            new String[] {Manifest.permission.READ_CONTACTS})) {

                        startGoogleCallback ();

                    }

                    break;

                case R.id.forgot_password:

                    // Opens the support page in whatever app handles ACTION_VIEW for the URI.
                    Intent i = new Intent (Intent.ACTION_VIEW);
                    i .setData (Uri .parse ("https://support.chatapp.example/"));
                    startActivity (i);

                    break;

            }
        }
    };

}
