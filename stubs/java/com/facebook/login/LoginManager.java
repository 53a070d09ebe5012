// Stand-in for the Facebook SDK (sign-in service). A login succeeds at once for the Facebook user
// whose id is the system property alo.signin.facebook.id (default 100001), with the access token
// "fb." + that id. As with the SDK, the result comes back later on the main thread through the
// fragment's onActivityResult, which hands it to its CallbackManager; the callback registered
// there then gets onSuccess (RESULT_OK), onCancel (RESULT_CANCELED) or onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    private static final String EXTRA_TOKEN = "com.facebook.login.token";

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else if (resultCode == Activity.RESULT_OK && data != null
                                && data.getStringExtra(EXTRA_TOKEN) != null) {
                            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                                    data.getStringExtra(EXTRA_USER_ID));
                            AccessToken.setCurrentAccessToken(token);
                            callback.onSuccess(new LoginResult(token));
                        } else {
                            callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
                        }
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        String userId = System.getProperty("alo.signin.facebook.id", "100001");
        Log.i(TAG, "logInWithReadPermissions " + permissions + ": signing in Facebook user " + userId);
        final Intent data = new Intent()
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_TOKEN, "fb." + userId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                fragment.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }
}
