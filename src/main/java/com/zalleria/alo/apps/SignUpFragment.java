/*
 * Runs a sign-up screen that either checks an email and password form with birth year and gender,
 * or takes a Facebook or Google token, and sends it to an auth server. Form sign-up goes through
 * AuthSignUpApiCallEvent and reports to the host's SignUpEvent. OAuth goes through this fragment's
 * own onApiCall and reports to LoginEvent. Both pipelines run on an io thread: they check the
 * response, save the user, start ChatSoftService, exchange the login credential for an si token
 * and store it in prefs. They share mSubscription and isSuccess, so each new call cancels the one
 * before. Results reach the UI through runOnMainThread, and error messages clear themselves after
 * three seconds.
 */
package com.zalleria.alo.apps;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.model.AuthApiError;
import com.zalleria.alo.model.AuthApiResponse;
import com.zalleria.alo.network.SiTokenApiCommand;
import com.zalleria.alo.network.commad.AuthOAuthApiCommand;
import com.zalleria.alo.network.commad.AuthSignUpApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.AuthLoginRetry;
import com.zalleria.alo.ui.AuthSignUpRetry;
import com.zalleria.alo.ui.OnSingleClickListener;
import com.zalleria.alo.ui.RuntimePermissionChecker;
import com.zalleria.alo.ui.view.SignUpSinkFrameLayout;
import com.zalleria.alo.ui.view.SpinnerTextView;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own listener in three roles: the IME sink host for the form container, the
 * ApiCallEvent for the OAuth login pipeline, and the click listener for the sign-in and sign-up
 * buttons.
 */
public class SignUpFragment extends OAuthFragment implements SignUpSinkFrameLayout.ISinkViewHost, RestApiCommand.ApiCallEvent<AuthApiResponse>, View.OnClickListener {

    /**
     * Loaded once in onCreate and played on the whole form when a button-driven sign-up fails
     * validation.
     */
    private Animation mShakeAnimation;

    public final static String FRAGMENT_TAG = "signup";

    /**
     * Installed on the password field, so typed or pasted text is checked before it reaches the
     * field.
     */
    protected class PasswordInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            Pattern ps = Pattern.compile("^[-_a-zA-Z0-9]+$");   //Allow English word, numbers, hyphens, and underscores
            // An empty source means a deletion, which must pass. Any insertion holding a character
            // outside letters, digits, hyphen and underscore is rejected whole, so pasting "ab c"
            // inserts nothing, while "ab_c" passes.
            if(!source.equals("") && !ps.matcher(source).matches())
            {
                // Returning an empty string drops the whole inserted range.
                return "";
            }

            return source;
        }
    }

    // UI references.
    private AppCompatImageView mLoader;

    private View mSignUpFormView;
    private TextInputEditText mIdView;
    private TextInputEditText mPwView;
    private SpinnerTextView mYearView;
    private SpinnerTextView mGenderView;

    private TextInputLayout mIdContainer;
    private TextInputLayout mPwContainer;
    private TextView mYearError;
    private TextView mGenderError;
    private TextView mErrorMessage;
    /**
     * The three host callbacks are set in onAttach only when the attaching context implements that
     * interface; otherwise they stay null.
     */
    private SignUpEvent mSignUpEvent;
    private LoginStepEvent mLoginStepEvent;
    private LoginEvent mLoginEvent;
    private SignUpSinkFrameLayout mSignUpImeSinkLayout;

    /**
     * The one live server pipeline, shared by the OAuth and form sign-up paths; emptyAuthCallback
     * unsubscribes it before a new one starts and on destroy.
     */
    private Subscription mSubscription;

    /**
     * Bound to the main looper, so queued permission work and the delayed error hide run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private AuthSignUpApiCallEvent mAuthSignUpApiCallEvent = new AuthSignUpApiCallEvent();

    /**
     * Written in the io-thread map step and read in onNext. It tells a null caused by a rejected
     * auth, which has already been reported, from a null where auth passed.
     */
    private boolean isSuccess;

    /**
     * Work that must wait until the fragment is resumed. onRequestPermissionsResult fills it and
     * onResume drains it.
     */
    private List<Runnable> mQueue = new ArrayList<>();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SignUpEvent) {
            mSignUpEvent = (SignUpEvent) context;
        }

        if (context instanceof LoginStepEvent) {
            mLoginStepEvent = (LoginStepEvent) context;
        }

        if (context instanceof LoginEvent) {
            mLoginEvent = (LoginEvent) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context, so the animation does not depend on the hosting activity.
        mShakeAnimation= AnimationUtils.loadAnimation(AndroidContext.instance().getApplication(), R.anim.nope_shake);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        mSignUpFormView = view.findViewById(R.id.signup_form);

        mIdView = (TextInputEditText) view.findViewById(R.id.email);
        mPwView = (TextInputEditText) view.findViewById(R.id.password);
        mIdContainer = (TextInputLayout) view.findViewById(R.id.email_container);
        mPwContainer = (TextInputLayout) view.findViewById(R.id.password_container);

        mYearError = (TextView)view.findViewById(R.id.birth_year_error);
        mGenderError = (TextView)view.findViewById(R.id.gender_error);
        mErrorMessage = (TextView) view.findViewById(R.id.signup_error);
        // Filtering the password here keeps its characters in the same set that isValidPassword
        // then checks only for length.
        mPwView.setFilters(new InputFilter[]{new PasswordInputFilter()});

        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);

        mYearView = (SpinnerTextView) view.findViewById(R.id.birth_year);
        // Year choices come from getYearStringArray: the 100 years from 13 to 112 years before the
        // current year.
        mYearView.setEntries(getYearStringArray());
        mYearView.setListener(new SpinnerTextView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                hideSoftInput(mSignUpImeSinkLayout);
                // After a year is picked, the gender picker opens by itself, but only while no
                // gender is chosen (position -1), which guides the user through both pickers in
                // turn.
                if(mGenderView.getSelectedItemPosition() == -1) {
                    mGenderView.show();
                }
            }
        });

        mGenderView = (SpinnerTextView) view.findViewById(R.id.gender);
        mGenderView.setEntries(getGenderStringArray());
        mGenderView.setListener(new SpinnerTextView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                hideSoftInput(mSignUpImeSinkLayout);
            }
        });

        setSupportText((AppCompatTextView) view.findViewById(R.id.support));

        view.findViewById(R.id.signup_button).setOnClickListener(this);

        // Both OAuth buttons use the single-click listener. The sign-in and sign-up buttons go
        // through onClick.
        view.findViewById(R.id.facebook_login_button).setOnClickListener(mOnSingleClickListener);

        view.findViewById(R.id.google_login_button).setOnClickListener(mOnSingleClickListener);

        view.findViewById(R.id.signin_button).setOnClickListener(this);

        mSignUpImeSinkLayout = (SignUpSinkFrameLayout) view.findViewById(R.id.signup_layout_container);
        // Registers this fragment as the sink host, which routes the IME sign-up action to
        // onSignUpAction. unbind in onDestroy releases it.
        mSignUpImeSinkLayout.bind(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each queued runnable is posted, not run inline, so it runs after onResume returns. The
        // queue is then cleared, so each runnable runs at most once.
        for(Runnable r : mQueue) {
            mHandler.post(r);
        }

        mQueue.clear();
    }

    private void setSupportText(AppCompatTextView textView) {

        // Builds one line from four string resources joined by spaces. The privacy and terms
        // resources are what the link patterns below are expected to match.
        String privacy =getResources().getString(R.string.support2);
        String terms = getResources().getString(R.string.support4);
        String supportText = getResources().getString(R.string.support1) + " " + privacy + " " +
                getResources().getString(R.string.support3) + " " + terms;
        SpannableStringBuilder ssb = new SpannableStringBuilder(supportText);
        textView.setText(ssb);

        // Drops the matched text, so Linkify turns each match into a link to the scheme string
        // alone rather than to the scheme plus the word.
        Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {

            @Override
            public String transformUrl(Matcher matcher, String name) {
                return "";
            }
        };
        // The terms-of-use string is used as a case-insensitive regex, so any regex metacharacters
        // in it act as such.
        Pattern pattern = Pattern.compile(
                getString(R.string.term_of_use),
                Pattern.CASE_INSENSITIVE);
        String scheme = "https://support.signup-app.example/guide/terms.do";
        Linkify.addLinks(textView, pattern, scheme, null, mentionFilter);

        pattern = Pattern.compile(
                getString(R.string.privacy_policy),
                Pattern.CASE_INSENSITIVE);
        scheme = "https://support.signup-app.example/guide/privacy.do";
        Linkify.addLinks(textView, pattern, scheme, null, mentionFilter);

        // Without LinkMovementMethod the spans would draw but taps would not open them.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        stripUnderlines(textView);
    }

    /**
     * Swaps each URLSpan for one with the same URL and range that keeps the link colour but turns
     * off the underline. It needs the text to be Spannable, which it is once Linkify has added
     * links.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            };
            // The new span has to be set at the old start and end, because removeSpan above
            // dropped the position data.
            s.setSpan(span, start, end, 0);
        }
        // Setting the text again makes the view redraw with the replacement spans.
        textView.setText(s);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any sign-up or login pipeline still in flight, so its callbacks stop once the
        // fragment is destroyed.
        emptyAuthCallback();

        if (mSignUpImeSinkLayout != null) {
            mSignUpImeSinkLayout.unbind();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        AppLog.i("[AUTH]", "SignUpFragment.onRequestPermissionsResult comes.");
        switch (requestCode) {

            // Only request code 2 is handled here; all other codes go to super. On a grant, Google
            // sign-in is queued for the next onResume. On a denial, Google sign-in is not
            // started.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (RuntimePermissionChecker.verifyPermissions(grantResults)) {
                    // permission was granted, start Google sign-in once resumed
                    mQueue.add(new Runnable() {
                        @Override
                        public void run() {
                            startGoogleCallback();
                        }
                    });

                } else {
                    // permission was denied, Google sign-in is not started
                }
                return;
            }

            default:
                // Codes other than 2 keep the parent fragment's handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onOAuthSuccess(OAuthType oAuthType, String token) {
        // waits sign up result, show preloader.
        waitFormView(true, true);

        // The push token defaults to an empty string when none has been stored, and it is sent
        // either way.
        String pushToken = SoftFactory.get().getApplicationPrefs().getString("app_push_token", "");

        // Maps the provider to the auth type string the server gets. The response comes back to
        // this fragment's onApiCall, so OAuth results follow the login callbacks, not the sign-up
        // ones.
        switch (oAuthType) {

            case FACEBOOK:
                authOAuth("facebook", token, pushToken);
                break;

            case GOOGLE:
                authOAuth("google", token, pushToken);
                break;
        }
    }

    @Override
    public void onOAuthFailure(OAuthType oAuthType, String event) {
    }

    @Override
    public void onOAuthStart(OAuthType oAuthType) {
    }

    @Override
    public boolean onSignUpAction() {
        // The IME action passes drop=true: a missing year or gender opens its picker instead of
        // showing an error, and the form does not shake.
        return attemptSignUp(true);
    }

    @Override
    public void onSinkEditTextFocused(EditText editText) {
    }

    @Override
    public void onApiCall(final RestApiCommand<? extends AuthApiResponse> command, Observable<AuthApiResponse> api) {
        AppLog.d("[AUTH]", "<SignUpFragment> onApiCall(): api command type is " + command.getClass().getSimpleName());

        // Cancels a previous pipeline first, so only one request's result reaches the UI.
        emptyAuthCallback();
        isSuccess = false;
        // Order matters: retryWhen must wrap the source so retries resubscribe to the request
        // itself, and subscribeOn puts the request, the blocking token call in map and the
        // callbacks on an io thread.
        mSubscription = api
            .retryWhen(new AuthLoginRetry(3, 1000))
            .subscribeOn(Schedulers.io())
            .map(new Func1<AuthApiResponse, JsonObject>() {
                @Override
                public JsonObject call(AuthApiResponse authApiResponse) {
                    isSuccess = authApiResponse.isSuccess();
                    if (!isSuccess) {
                        // Failure is reported here and null is passed on. onNext sees isSuccess
                        // false and does not report it again.
                        notifyLoginFail("signup step.1 failed to authentication user.");
                        return null;
                    }

                    // store authentication data
                    notifyAuthCompleted(authApiResponse);

                    // The user is saved and the chat service started before the token exchange, so
                    // these happen even if the exchange then fails.
                    ChatSoftService.get().saveUser(authApiResponse);
                    ChatSoftService.get().initialize();

                    // exchange the login credential for an si token
                    String credential = authApiResponse.getLoginCredential();
                    // Blocks the io worker until the token request emits. single() raises an error
                    // unless exactly one item comes, and that error, like any thrown in map, ends
                    // in onError.
                    JsonObject response =  (JsonObject) new SiTokenApiCommand().credential(credential).buildApi().toBlocking().single();
                    return response;
                }
            })
            .subscribe(new Subscriber<JsonObject>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    onLoginError(e);
                }

                @Override
                public void onNext(JsonObject backend) {
                    // A null here comes either from the rejected-auth branch in map or from a null
                    // token response; isSuccess tells them apart.
                    if (backend == null) {
                        if (isSuccess) {
                            notifyLoginFail("failed to initialize app.");
                        }
                        return;
                    }

                    JsonElement jsonElement = backend.get("accessToken");
                    String siToken = jsonElement != null ? jsonElement.getAsString() : null;
                    // A missing key and an empty or null token value are treated alike as an init
                    // failure.
                    if (jsonElement == null || TextUtils.isEmpty(siToken)) {
                        notifyLoginFail("failed to initialize app.");
                        return;
                    }

                    AloApplicationPrefs prefs = AloApplicationPrefs.getPrefs();
                    // Stored only once the token is non-empty, and success is reported only after
                    // it is saved.
                    prefs.putString("si_token", siToken);

                    notifyLoginSuccess();
                }
            });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.signin_button :
                // Switching to the login step is left to the host; nothing happens if the activity
                // does not implement LoginStepEvent.
                if(mLoginStepEvent != null) {
                    mLoginStepEvent.onLoginStep();
                }
                break;

            case R.id.signup_button:
                attemptSignUp(false);
                break;
        }
    }

    /**
     * Facebook sign-in starts directly. Google sign-in starts here only when startPermissionCheck
     * reports READ_CONTACTS as usable.
     */
    private final OnSingleClickListener mOnSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {

            switch (view.getId()) {

                case R.id.facebook_login_button:
                    startFacebookCallback();
                    break;

                case R.id.google_login_button:
                    if (startPermissionCheck(new String[]{android.Manifest.permission.READ_CONTACTS})) {
                        startGoogleCallback();
                    }
                    break;
            }
        }
    };


    /**
     * Attempts to sign up the account specified by the sign up form.
     * If there are form errors (invalid id, missing fields, etc.), the
     * errors are presented and no actual sign up attempt is made.
     */

    private boolean attemptSignUp(boolean drop) {

        // Reset errors.
        mIdContainer.setError(null);
        // Every field error is cleared first, so only errors from this attempt remain shown.
        mPwContainer.setError(null);
        mYearError.setText(null);
        mGenderError.setText(null);

        // Store values at the time of the sign up attempt.
        String id = mIdView.getText().toString();
        String password = mPwView.getText().toString();

        // Checks run in a fixed order (email, password, year, gender). Once one fails, the later
        // checks are skipped, so at most one error shows.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(id)) {
            mIdContainer.setError(getString(R.string.login_invalid_email));
            focusView = mIdView;
            cancel = true;
        } else if (!isValidEmail(id)) {
            mIdContainer.setError(getString(R.string.login_invalid_email));
            focusView = mIdView;
            cancel = true;
        }

        if (!cancel) {
            if (TextUtils.isEmpty(password)) {
                mPwContainer.setError(getString(R.string.login_invalid_pass));
                focusView = mPwView;
                cancel = true;
            } else if (!isValidPassword(password)) {
                mPwContainer.setError(getString(R.string.signup_passwordcheck));
                focusView = mPwView;
                cancel = true;
            }
        }

        // The keyboard is hidden and focus dropped only after both text fields pass, so the year
        // and gender pickers open without the keyboard over them.
        if (!cancel) {
            hideSoftInput(mSignUpImeSinkLayout);
            View editText = mSignUpImeSinkLayout.getFocusedChild();
            if(editText != null) {
                editText.clearFocus();
            }
        }

        if (!cancel) {
            // Position -1 means nothing has been chosen yet.
            if(mYearView.getSelectedItemPosition() == -1) {
                if(!drop) {

                    mYearError.setText(getString(R.string.signup_birthcheck));
                }else {
                    mYearView.show();
                }
                cancel = true;
            }
        }

        if (!cancel) {
            if(mGenderView.getSelectedItemPosition() == -1) {
                if(!drop) {
                    mGenderError.setText(getString(R.string.signup_gendercheck));
                }else {
                    mGenderView.show();
                }
                cancel = true;
            }
        }

        if (cancel) {
            // Only email and password failures set focusView. Year and gender failures leave focus
            // where it is.
            if (focusView != null) {
                // There was an error; don't attempt sign up and focus the first
                // form field with an error.
                focusView.requestFocus();
            }

            // The shake plays only for button-driven attempts (drop=false).
            if(!drop) {
                mSignUpFormView.startAnimation(mShakeAnimation);
            }
        } else {
            // Show a progress spinner, and kick off the sign up request.
            waitFormView(true, true);

            // Request sign up with the form values.
            String pushToken = SoftFactory.get().getApplicationPrefs().getString("app_push_token", "");
            //The default birthday is the date of the 31st of December.
            String birthDay = mYearView.getSelectedItem()+"1231" ;
            int geder = mGenderView.getSelectedItemPosition();

            String genderType = "";
            // Position 0 gives "male", 1 gives "female", any other position gives "others".
            switch(geder) {
                case 0:
                    genderType = "male";
                    break;

                case 1:
                    genderType = "female";
                    break;

                default:
                    genderType = "others";
                    break;
            }
            // Sends the form through AuthSignUpApiCommand with mAuthSignUpApiCallEvent as its
            // event, so the result follows the sign-up callbacks.
            authSignUp(id, password, birthDay, genderType, pushToken);
        }
        // True only when the request was sent, which tells the IME action whether the form was
        // valid.
        return !cancel;
    }

    private boolean isValidEmail(String email) {
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private boolean isValidPassword(String password) {
        // Only the length is checked here: "abc" fails and "abcd" passes. The allowed characters
        // are already enforced by PasswordInputFilter.
        return password.length() >= 4;
    }

    private void waitFormView(boolean show, boolean animate) {

        // The loader animation is started or stopped on every call, whether or not its visibility
        // changes.
        Drawable d = mLoader.getDrawable();
        if(d instanceof Animatable) {
            Animatable anim = (Animatable) d;
            if(animate) {
                anim.start();
            }else {
                anim.stop();
            }
        }

        // Returns early when the loader is already in the wanted state, so repeated calls do not
        // reset visibility.
        if ((mLoader.getVisibility() == View.VISIBLE) == show) return;

        if(show) {
            mLoader.setVisibility(View.VISIBLE);
        }else {
            mLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Show error message
     *
     */

    private void clearError() {
        mErrorMessage.setText("");
        mErrorMessage.setVisibility(View.GONE);
    }

    private void showError(String message) {
        mErrorMessage.setText(message);
        mErrorMessage.setVisibility(View.VISIBLE);

        setDelayedHide();
    }

    /**
     * Any pending hide is removed before a new one is posted, so each new error restarts the
     * three-second timer: errors at 0 ms and 2000 ms keep the message until 5000 ms.
     */
    private void setDelayedHide() {

        // Schedule a runnable to clear the error message after a delay
        mHandler.removeCallbacks(mErrorMessageRunnable);
        mHandler.postDelayed(mErrorMessageRunnable, 3000);
    }

    /**
     * Kept in a field so setDelayedHide can remove the same instance it posted.
     */
    private Runnable mErrorMessageRunnable = new Runnable() {
        @Override
        public void run() {
            clearError();
        }
    };

    // send OAuth information to authenticated server.
    private void authOAuth(String authType, String authToken, String pushToken) {
        AppLog.i("[AUTH]","<AuthOAuthApiCommand> authorize started");
        new AuthOAuthApiCommand()
                .authType(authType)
                .authToken(authToken)
                .pushToken(pushToken)
                .event(this)
                .execute();
    }

    private void authSignUp(String id, String password, String birthDay, String gender, String pushToken) {
        new AuthSignUpApiCommand()
                .id(id)
                .password(password)
                .birthday(birthDay)
                .gender(gender)
                .pushToken(pushToken)
                .event(mAuthSignUpApiCallEvent)
                .execute();
    }

    /**
     * Only two entries are offered, so the picker's positions are 0 and 1.
     */
    private CharSequence[] getGenderStringArray() {

        List<CharSequence> charSequences = new ArrayList<>();

        charSequences.add("Male");
        charSequences.add("Female");

        return charSequences.toArray(new CharSequence[charSequences.size()]);
    }

    private CharSequence[] getYearStringArray() {

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        // With current year Y, the list runs from Y-13 down to Y-112. The loop stops before Y-113,
        // giving 100 entries, newest first.
        int first = year - 13; // 13 is minimun age
        int last = year - 113; // 113 is maximum age

        List<CharSequence> charSequences = new ArrayList<>();

        for (int v = first ; v > last; v--) {

            charSequences.add(String.valueOf(v));
        }

        return charSequences.toArray(new CharSequence[charSequences.size()]);
    }

    /**
     * Nothing runs when the fragment has no activity, so callbacks arriving after detach are
     * dropped.
     */
    private void runOnMainThread(Runnable r) {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    private void onLoginError(final Throwable e) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The description always starts with the exception message when there is one. For
                // HTTP errors the status code is added, and it goes to the host whatever message
                // is shown.
                String desc = "login error: " + (e != null ? e.getMessage():"");
                if(e instanceof HttpException) {
                    int code = ((HttpException)e).code();
                    // A 401 gets the invalid-user text and any other non-2xx code gets the wrong
                    // email or password text.
                    if(code < 200 || code >= 300) {

                        if(code == 401) {
                            showError(getString(R.string.login_invalid_user_information));
                        }else {
                            showError(getString(R.string.login_wrong_emailpass));
                        }
                    }
                    desc += (": code " + code);

                }else if(e instanceof SocketTimeoutException) {

                    showError(getString(R.string.connection_delay));
                }else if(e instanceof IOException) {
                    showError(getString(R.string.connection_delay));
                }

                waitFormView(false, false);
                mLoginEvent.onAloLoginFail(desc);
            }
        });
    }

    private void onSignUpError(final Throwable e) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String desc = "sign up error: " + (e != null ? e.getMessage():"");

                if(e instanceof HttpException) {
                    int code = ((HttpException)e).code();
                    if(code < 200 || code >= 300) {

                        // Only a 400 body is read. When it parses and its error is
                        // "registered_email", the email-taken message is shown; otherwise the
                        // general credentials message.
                        if(code == 400) {
                            AuthApiError error = getAuthApiError(((HttpException)e).response());
                            if(error != null && "registered_email".equals(error.getError())) {

                                showError(getString(R.string.signup_emailcheck));
                            }else {

                                showError(getString(R.string.login_wrong_emailpass));
                            }
                        }else {
                            showError(getString(R.string.login_wrong_emailpass));
                        }

                    }
                    desc += (": code " + code);

                }else if(e instanceof SocketTimeoutException) {

                    showError(getString(R.string.connection_delay));
                }else if(e instanceof IOException) {
                    showError(getString(R.string.connection_delay));
                }

                // The loader is hidden and the host told of the failure in every case, including
                // error types that show no message.
                waitFormView(false, false);
                mSignUpEvent.onAloSignUpFail(desc);
            }
        });
    }

    //authentication error management
    private AuthApiError getAuthApiError(Response<?> response) {

        // Returns null when reading the error body throws an IOException or the body is not valid
        // JSON, and callers must handle null.
        try {
            // Returns null when reading the error body throws an IOException or the body is not
            // valid JSON.
            String error = response.errorBody().string();
            Gson gson = new Gson();
            return gson.fromJson(error, AuthApiError.class);
        }catch(IOException | JsonParseException e) {

        }
        return null;
    }

    /**
     * Hands the auth response to the login host on the main thread, from both pipelines. The
     * sign-up path uses this login callback too.
     */
    private void notifyAuthCompleted(final AuthApiResponse response) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mLoginEvent.onAloAuthCompleted(response);
            }
        });
    }

    /**
     * Used by the login pipeline. It hides the loader, tells the host and shows the
     * connection-delay message, whatever the description says.
     */
    private void notifyLoginFail(String description) {

        final String type = description;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                waitFormView(false, false);
                mLoginEvent.onAloLoginFail(type);
                showError(getString(R.string.connection_delay));
            }
        });
    }

    private void notifyLoginSuccess() {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mLoginEvent.onAloLoginSuccess();
            }
        });
    }

    /**
     * The sign-up version of notifyLoginFail: same steps, but reported through SignUpEvent.
     */
    private void notifySignUpFail(String description) {

        final String type = description;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                waitFormView(false, false);
                mSignUpEvent.onAloSignUpFail(type);
                showError(getString(R.string.connection_delay));
            }
        });
    }

    private void notifySignUpSuccess() {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mSignUpEvent.onAloSignUpSuccess();
            }
        });
    }

    /**
     * Unsubscribing stops further onNext and onError calls from the old pipeline. Clearing the
     * field makes a second call do nothing.
     */
    private void emptyAuthCallback() {
        if(mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    /**
     * Follows the same steps as the outer onApiCall but uses AuthSignUpRetry and reports through
     * the sign-up callbacks. Error handling goes to onSignUpError, which can tell apart an already
     * registered email.
     */
    private class AuthSignUpApiCallEvent implements RestApiCommand.ApiCallEvent<AuthApiResponse> {

        @Override
        public void onApiCall(final RestApiCommand<? extends AuthApiResponse> command, Observable<AuthApiResponse> api) {

            AppLog.i("[AUTH]", "<SignUpFragment> SignUp.onApiCall(): api command type is " + command.getClass().getCanonicalName());
            emptyAuthCallback();
            isSuccess = false;
            // This shares mSubscription and isSuccess with the OAuth pipeline, so starting a
            // sign-up cancels a login in flight and the reverse.
            mSubscription = api
                    .retryWhen(new AuthSignUpRetry(3, 1000))
                    .subscribeOn(Schedulers.io())
                    .map(new Func1<AuthApiResponse, JsonObject>() {
                        @Override
                        public JsonObject call(AuthApiResponse authApiResponse) {
                            isSuccess = authApiResponse.isSuccess();
                            if (!isSuccess) {
                                // Reported here with a null passed on. onNext then sees isSuccess
                                // false and stays quiet.
                                notifySignUpFail("sign up step.1 failed to authentication user.");
                                return null;
                            }

                            // store authentication data
                            notifyAuthCompleted(authApiResponse);

                            ChatSoftService.get().saveUser(authApiResponse);
                            ChatSoftService.get().initialize();

                            // exchange the login credential for an si token
                            String credential = authApiResponse.getLoginCredential();
                            // A blocking call on the io worker: any error, or a count other than
                            // one item, ends in onError and so in onSignUpError.
                            JsonObject response =  (JsonObject) new SiTokenApiCommand().credential(credential).buildApi().toBlocking().single();
                            return response;
                        }
                    })
                    .subscribe(new Subscriber<JsonObject>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            onSignUpError(e);
                        }

                        @Override
                        public void onNext(JsonObject backend) {
                            // Reports an init failure only when auth had passed but the token step
                            // produced null.
                            if (backend == null) {
                                if (isSuccess) {
                                    notifySignUpFail("failed to initialize app.");
                                }
                                return;
                            }

                            JsonElement jsonElement = backend.get("accessToken");
                            String siToken = jsonElement != null ? jsonElement.getAsString() : null;
                            // A missing or empty accessToken counts as a failure, and no token is
                            // stored.
                            if (jsonElement == null || TextUtils.isEmpty(siToken)) {
                                notifySignUpFail("failed to initialize app.");
                                return;
                            }

                            AloApplicationPrefs prefs = AloApplicationPrefs.getPrefs();
                            prefs.putString("si_token", siToken);

                            // Sign-up success is reported only after the si token is saved.
                            notifySignUpSuccess();
                        }
                    });
        }
    }
}
