/*
 * Base fragment that runs Facebook and Google sign-in and passes each outcome to subclasses
 * through three abstract hooks. Facebook results come back through a callback manager created in
 * onCreate. The host must route activity results to onActivityResult so the SDK can hand them to
 * the callback registered on the LoginManager, which then calls onOAuthSuccess or onOAuthFailure.
 * Google results come through a listener that is registered with the shared GplusLoginManager in
 * onAttach and removed in onDetach. The two start methods launch a login and then call
 * onOAuthStart. There are also helpers that hide the soft keyboard and check runtime permissions,
 * offering a settings prompt when some are denied.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalleria.alo.R;
import com.zalleria.alo.ui.RuntimePermissionChecker;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.GplusLoginCallback;
import com.zalleria.alo.util.GplusLoginEvent;
import com.zalleria.alo.util.GplusLoginManager;
import com.zalleria.alo.util.ImeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class OAuthFragment extends Fragment {
    /**
     * Tags the permission dialog, so its positive-button listener acts only on this dialog's
     * clicks.
     */
    public static final int POPUP_REQUEST_CODE_PERMISSION = 101;

    /**
     * Called by startFacebookCallback and startGoogleCallback right after they launch a login.
     */
    public abstract void onOAuthStart(OAuthType oAuthType);
    /**
     * Receives either the Facebook access token string or the token passed in by the Google login
     * manager.
     */
    public abstract void onOAuthSuccess(OAuthType oAuthType, String token);
    /**
     * msg is a fixed text when Facebook login is cancelled, the exception message on a Facebook
     * error, or the reason given by the Google login manager.
     */
    public abstract void onOAuthFailure(OAuthType oAuthType, String msg);

    protected enum OAuthType {
        GOOGLE,
        FACEBOOK,
    }

    /**
     * Created in onCreate, and onActivityResult uses it without a null check, so it must exist
     * before any result arrives.
     */
    private CallbackManager mCallbackManager;
    private AccessTokenTracker mAccessTokenTracker;
    /**
     * Kept so that the same listener instance can later be unregistered; it is null while no
     * listener is registered.
     */
    private GplusLoginEvent mGplusLoginEvent;
    protected RuntimePermissionChecker mRuntimePermissionChecker;

    private List<Runnable> mQueue = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here and releasing in onDetach ties the Google listener to the time the
        // fragment is attached to an activity.
        setUpGoogleCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpFacebookCallback();
        mRuntimePermissionChecker = new RuntimePermissionChecker(this);
    }

    @Override
    public void onResume() {
        AppLog.i("[AUTH]", "<OAuthFragment> onResume()");
        super.onResume();
        for (Runnable runner : mQueue) {
        }

        AppEventsLogger.activateApp(getActivity());
    }

    @Override
    public void onPause() {
        AppLog.i("[AUTH]", "<OAuthFragment> onPause()");
        super.onPause();
        AppEventsLogger.deactivateApp(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker is created in onCreate by setUpFacebookCallback, so it exists by this point.
        mAccessTokenTracker.stopTracking();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        releaseGoogleCallback();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the Facebook callback manager, which dispatches login
        // results to the callback registered in setUpFacebookCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void setUpFacebookCallback() {
        mCallbackManager = CallbackManager.Factory.create();

        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            }
        };

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The returned token is stored as the current one and then read back; if the read
                // gives null, no success is reported.
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null) return;

                AppLog.i("[AUTH]", "<OAuthFragment> onSuccess(): facebook auth success account "
                        + token.getUserId());

                onOAuthSuccess(OAuthType.FACEBOOK, token.getToken());
            }

            @Override
            public void onCancel() {
                // The current token is cleared before the failure is reported, so no earlier
                // session remains current.
                AccessToken.setCurrentAccessToken(null);
                onOAuthFailure(OAuthType.FACEBOOK, "facebook authentication canceled.");
            }

            @Override
            public void onError(FacebookException e) {
                AccessToken.setCurrentAccessToken(null);

                // An authorization failure also shows an alert dialog, but onOAuthFailure is
                // called for every error.
                if (e instanceof FacebookAuthorizationException) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Error")
                         .setMessage(R.string.permission_unable_grant)
                         .setPositiveButton(R.string.popup_ok, null)
                         .show();
                }

                onOAuthFailure(OAuthType.FACEBOOK, e.getMessage());
            }
        });
    }

    private void setUpGoogleCallback() {
        // Removes any listener left from an earlier attach, so this fragment never has two
        // listeners registered at the same time.
        releaseGoogleCallback();

        mGplusLoginEvent = new GplusLoginEvent() {
            @Override
            public void onGplusSuccess(GplusLoginCallback callback, String token) {
                AppLog.i("[AUTH]", "<OAuthFragment> onGplusAuthSuccess(): google plus auth success account "
                    + callback.getAccountName());

                onOAuthSuccess(OAuthType.GOOGLE, token);
            }

            @Override
            public void onGplusFailure(GplusLoginCallback callback, String reason) {
                onOAuthFailure(OAuthType.GOOGLE, reason);
            }

            // Account-loaded and sign-out events are ignored; only success and failure reach the
            // subclass.
            @Override
            public void onGplusAccountLoaded(GplusLoginCallback callback, String accountName) {}

            @Override
            public void onGplusSignOut(GplusLoginCallback callback) {}
        };

        GplusLoginManager.get().register(mGplusLoginEvent);
    }

    private void releaseGoogleCallback() {
        if (mGplusLoginEvent != null) {
            GplusLoginManager.get().unregister(mGplusLoginEvent);
            mGplusLoginEvent = null;
        }
    }

    public void startFacebookCallback() {
        // These read permissions are requested from Facebook; the result reaches the callback
        // later through onActivityResult.
        List<String> permissionNeeds = Arrays.asList("public_profile", "email", "user_friends");
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

        onOAuthStart(OAuthType.FACEBOOK);
    }

    public void startGoogleCallback() {
        GplusLoginManager.get().authorize(getActivity());
        onOAuthStart(OAuthType.GOOGLE);
    }

    /**
     * Hides the keyboard through the focused child when it is an EditText attached to a window,
     * and otherwise through the root view of v.
     */
    public void hideSoftInput(ViewGroup v) {
        View focussed = v.getFocusedChild();
        if (focussed instanceof EditText && focussed.getWindowToken() != null) {
            ImeUtil.hideSoftInput(getContext(), focussed);
        } else {
            View someview = v.getRootView();
            if (someview != null) {
                ImeUtil.hideSoftInput(getContext(), someview);
            }
        }
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it returns false and
     * either shows a dialog listing the missing permissions or, if the checker reported none as
     * missing, requests the whole array with request code 2.
     */
    protected boolean startPermissionCheck(String[] permissions) {
        List<String> unauthorized_permissions = new ArrayList<>();
        if (!mRuntimePermissionChecker.checkSelfPermission(permissions, unauthorized_permissions)) {
            AppLog.i("[AUTH]", "displaying contacts permission rationale to provide additional context.");

            // The handler runs on the main looper, so a delay of 0 shows the dialog after the
            // current message has finished rather than inline.
            final Handler handler = new Handler(Looper.getMainLooper());
            if (!unauthorized_permissions.isEmpty()) {
                // Example: two missing permissions give the optional header, then the lines "-
                // name" for each one, each ending in a newline, then the footer.
                StringBuilder builder = new StringBuilder(getString(R.string.permission_alert_head_optional));
                for (String permission : mRuntimePermissionChecker.getPermissionDisplayName(unauthorized_permissions)) {
                    builder.append("- ").append(permission).append("\n");
                }
                builder.append(getString(R.string.permission_alert_footer));

                final StringBuilder message = builder;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                                .useLightTheme()
                                .setIcon(R.drawable.ico_popheader_alert)
                                .setTitle(R.string.popup_notice)
                                .setMessage(message.toString())
                                .setPositiveButtonText(R.string.permission_alert_positive)
                                .setNegativeButtonText(R.string.popup_cancel)
                                .setRequestCode(OAuthFragment.POPUP_REQUEST_CODE_PERMISSION)
                                .setListener(new IPositiveButtonDialogListener() {
                                    @Override
                                    public void onPositiveButtonClicked(int reqeustCode) {
                                        if (reqeustCode == OAuthFragment.POPUP_REQUEST_CODE_PERMISSION) {
                                            Context context = getContext();

                                            // The positive button opens this app's details page in
                                            // system settings, where the user can grant
                                            // permissions by hand.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The package URI is built from this app's own package
                                            // name, with no fragment part.
                                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                            intent.setData(uri);
                                            context.startActivity(intent);
                                        }
                                    }
                                })
                                .show();
                                }
                }, 0);
            } else {
                mRuntimePermissionChecker.requestPermissions(permissions, 2);
            }
            return false;

        } else {
            return true;
        }
    }

}
