/*
 * Runs the sign-in entry screen. On creation it warns and closes when offline, starts push token
 * registration when Play services are present, and shows the welcome or login fragment depending
 * on a stored credential. It also asks for camera and microphone access. A loader spins until the
 * "app_sent_to_token_server" flag is found set or a "token_registration_complete" local broadcast
 * arrives. Login and signup fragments switch through the step callbacks, and either success opens
 * the main activity and finishes this one.
 */
package com.zalleria.alo.apps;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.knowlounge.firebase.analytics.LogEvent;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.model.AuthApiResponse;
import com.zalleria.alo.service.AloRegistrationIntentService;
import com.zalleria.alo.ui.RuntimePermissionChecker;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends GplusLoginActivity
        implements LoginStepEvent, SignUpStepEvent, LoginEvent, SignUpEvent{

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    static{
        // Runs once at class load, ahead of any layout inflation, turning on AppCompat's
        // vector-from-resources support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private AppCompatImageView mLoader;

    /**
     * Runnables that must wait for the activity to resume; onResume posts them to mHandler and
     * clears the list.
     */
    private List<Runnable> mQueue = new ArrayList<>();
    /**
     * Guards against double registration, since registerReceiver runs in both onCreate and
     * onResume.
     */
    private boolean isReceiverAvailable;
    private Handler mHandler = new Handler();
    protected RuntimePermissionChecker mRuntimePermissionChecker;

    private final BroadcastReceiver mPushTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLoadPushTokenComplete();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        registerReceiver();

        setContentView(R.layout.activity_welcome);
        mLoader = (AppCompatImageView) findViewById(R.id.loader);

        // 네트워크 체크
        // 연결이 되지 않을 경우 회원가입, 로그인을 사용할 수 없음을 알려주기 위해
        if(!isNetworkAvailable(this)){
            // Not cancelable, so OK is the only way out and it finishes the activity; the rest of
            // onCreate still runs beneath the dialog.
            SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .useLightTheme()
                    .setIcon(R.drawable.ico_popheader_alert)
                    .setTitle(R.string.popup_notice)
                    .setMessage(R.string.error_can_not_use_network)
                    .setCancelable(false)
                    .setPositiveButtonText(R.string.popup_ok)
                    .setRequestCode(POPUP_REQUEST_CODE_NETWORK_ERROR)
                    .setListener(new IPositiveButtonDialogListener() {
                        @Override
                        public void onPositiveButtonClicked(int requestCode) {
                            if(requestCode == POPUP_REQUEST_CODE_NETWORK_ERROR){
                                finish();
                            }
                        }
                    });
            builder.show();
        }

        Prefs pref = SoftFactory.get().getApplicationPrefs();
        // A set flag means the token was already delivered, so the loader is hidden; otherwise it
        // spins until the broadcast or a later onResume sees the flag.
        if (pref.getBoolean("app_sent_to_token_server", false)){
            waitFormView(false);
        }else{
            waitFormView(true);
        }

        // When Play services are missing, checkPlayServices has already shown a dialog or
        // finished, and no registration starts.
        if (checkPlayServices()){
            AppLog.d("[AUTH]", "Play service is available. starting gcm registration service.");
            Intent intent = new Intent(this, AloRegistrationIntentService.class);
            startService(intent);
        }

        // On recreation the fragment manager restores the existing fragment, and replacing here
        // would discard its state.
        if(savedInstanceState == null){
            // A non-empty stored credential goes to WelcomeFragment; otherwise the login fragment
            // is added under the tag "login" that getLoginFragment looks up.
            if (!TextUtils.isEmpty(pref.getString("app_login_credential", ""))){
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new WelcomeFragment())
                        .commit();
            } else{
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new LoginFragment(), "login")
                        .commit();
            }

        }

        mRuntimePermissionChecker = new RuntimePermissionChecker(this);
        startPermissionCheck();

        LogEvent.logScreen(mFirebaseAnalytics, TAG);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d("[GCM]", "WelcomeActivity.onResume");
        super.onResume();

        registerReceiver();

        // Only ever hides the loader; rechecking the flag covers a token completed while the
        // receiver was unregistered during a pause.
        if (SoftFactory.get().getApplicationPrefs().getBoolean("app_sent_to_token_server", false)){
            waitFormView(false);
        }

        // Posted rather than run inline, so each queued runnable executes after onResume returns.
        for(Runnable r : mQueue){
            mHandler.post(r);
        }
        mQueue.clear();
    }

    @Override
    protected void onPause() {
        Log.d("[GCM]", "WelcomeActivity.onPause");
        // Clearing isReceiverAvailable here is what lets onResume register the receiver again.
        unregisterReceiver();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // 회원가입 버튼을 누른 이후 백버튼을 누르는 경우 처리
        if (getSupportFragmentManager().findFragmentByTag("signup") != null){
            replaceLoginFragment();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("[GCM]", "WelcomeActivity.onRequestPermissionsResult. " + permissions);
        switch (requestCode) {
            // Code 1 matches the requestPermissions call in startPermissionCheck; a refusal queues
            // a re-check for the next onResume instead of running it inside this callback.
            case 1 :
                if(!RuntimePermissionChecker.verifyPermissions(grantResults)){
                    // Permission has not been granted.
                    mQueue.add(new Runnable() {
                        @Override
                        public void run() {
                            startPermissionCheck();
                        }
                    });
                }
                break;

            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onLoginStep() {
        replaceLoginFragment();
    }

    @Override
    public void onSignUpStep() {
        replaceSignUpFragment();
    }

    @Override
    public void onAloLoginFail(String pMessage) {
    }

    @Override
    public void onAloSignUpFail(String pMessage) {
    }

    @Override
    public void onAloAuthCompleted(AuthApiResponse response) {
        AppLog.i("[AUTH]", "<WelcomeActivity> onAloAuthResponseCompleted() thread: " + Thread.currentThread().getName());
    }

    @Override
    public void onAloLoginSuccess() {
        // Finishing right after the start removes this screen, so Back from the main activity does
        // not come back here.
        UiIntents.get().startAloActivity(this);
        finish();
    }

    @Override
    public void onAloSignUpSuccess() {
        UiIntents.get().startAloActivity(this);
        finish();
    }

    private void registerReceiver(){
        if(!isReceiverAvailable){
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushTokenReceiver,
                    new IntentFilter("token_registration_complete"));
            isReceiverAvailable = true;
        }
    }

    private void unregisterReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushTokenReceiver);
        isReceiverAvailable = false;
    }

    private void waitFormView(boolean isWaiting) {
        // Only an Animatable drawable is handled; with any other drawable the loader's visibility
        // is left unchanged.
        Drawable drawable = mLoader.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable loader = (Animatable) drawable;
            if (isWaiting) {
                mLoader.setVisibility(View.VISIBLE);
                loader.start();
            } else {
                loader.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    private void onLoadPushTokenComplete(){
        Log.d("[GCM]", "WecomeActivity.onLoadPushTokenComplete");
        waitFormView(false);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A resolvable problem shows Google's fix dialog with request code 9000 and keeps the
        // activity open, while an unresolvable one finishes it. Both return false, so no
        // registration service starts.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                AppLog.i("[AUTH]", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private LoginFragment getLoginFragment(){
        return (LoginFragment)getSupportFragmentManager().findFragmentByTag("login");
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    public static boolean isNetworkAvailable(Context cxt) {
        ConnectivityManager cm = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if (netinfo != null && netinfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before Lollipop the per-type lookup is used; from Lollipop on the network list is
        // scanned, since getAllNetworks exists only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo netinfo = cm.getNetworkInfo(type);
            if (netinfo != null && netinfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return isConnected(cm, type);
        }
    }

    private static boolean isConnected(ConnectivityManager cm, int type) {
        Network[] networks = cm.getAllNetworks();
        NetworkInfo netinfo;
        // Returns on the first connected network of the requested type; for example, asking for
        // TYPE_WIFI with only a connected mobile network gives false, as does an empty list.
        for (Network network : networks) {
            netinfo = cm.getNetworkInfo(network);
            if (netinfo != null && netinfo.getType() == type && netinfo.isConnected()) {
                return true;
            }
        }

        return false;
    }

    private boolean startPermissionCheck() {
        String[] requestPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<String> permissionsToRequest = new ArrayList<>();
        // When the checker reports missing grants, a non-empty permissionsToRequest leads to a
        // dialog pointing to the app settings page. An empty one leads to a direct system request
        // with code 1.
        if (!mRuntimePermissionChecker.checkSelfPermission(requestPermissions, permissionsToRequest)) {
            AppLog.i("[AUTH]", "displaying contacts permission rationale to provide additional context.");
            if (!permissionsToRequest.isEmpty()) {
                StringBuilder message = new StringBuilder(getString(R.string.permission_alert_head_optional));
                for (String name : mRuntimePermissionChecker.getPermissionDisplayName(permissionsToRequest)) {
                    // Each display name becomes its own "- name" line between the header and
                    // footer, so two names give the header, two dash lines, then the footer.
                    message.append("- ").append(name).append("\n");
                }
                message.append(getString(R.string.permission_alert_footer));
                SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                        .useLightTheme()
                        .setIcon(R.drawable.ico_popheader_alert)
                        .setTitle(R.string.popup_notice)
                        .setMessage(message.toString())
                        .setCancelable(false)
                        .setPositiveButtonText(R.string.permission_alert_positive)
                        .setNegativeButtonText(R.string.popup_cancel)
                        .setRequestCode(POPUP_REQUEST_CODE_PERMISSION)
                        .setListener(new IPositiveButtonDialogListener() {
                            @Override
                            public void onPositiveButtonClicked(int requestCode) {
                                if (requestCode == POPUP_REQUEST_CODE_PERMISSION) {
                                    // Opens the system details page for this package, where the
                                    // permissions can be granted by hand.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }
                        })
                        .show();
            } else {
                mRuntimePermissionChecker.requestPermissions(requestPermissions, 1);
            }

            return false;
        }
        return true;
    }
    protected void replaceLoginFragment(){
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.frag_left_enter, R.anim.frag_right_out)
                .replace(R.id.fragment_container, new LoginFragment(), "login")
                .commit();
    }

    /**
     * The four-argument form also sets pop animations; the "signup" tag is what onBackPressed
     * checks.
     */
    protected void replaceSignUpFragment(){
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.frag_right_enter, R.anim.frag_left_out
                        , R.anim.frag_left_enter, R.anim.frag_right_out)
                .replace(R.id.fragment_container, new SignUpFragment(), "signup")
                .commit();

    }

    /**
     * Distinct request codes let each dialog listener recognise its own button click.
     */
    public static final int POPUP_REQUEST_CODE_NETWORK_ERROR = 101;
    public static final int POPUP_REQUEST_CODE_PERMISSION = 102;
}
