/*
 * Gets an OAuth2 access token for a Google account and reports the outcome to registered
 * GplusLoginEvent listeners. start builds a Plus-enabled client bound to mAccountName if none
 * exists, then connects it. onConnected loads the "me" profile, whose display names onResult
 * forwards, and starts an AuthTask that fetches the token off the main thread and reports success
 * or failure in onPostExecute. Connection and token errors lead to a resolution activity, an error
 * dialog or a recovery intent, and the host must forward onActivityResult so picker results
 * rebuild the client and successful recoveries reconnect it. The mWorking, mResolving and
 * mPickingAccount flags, shared by UI callbacks and the task's UI-thread steps, block redundant
 * starts, starts during a resolution, repeat pickers and recovery UI after a stop.
 */
package com.zalleria.alo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GplusLegacyLoginCallback implements GplusLoginCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {
    // Authorization Scopes
    // PLUS_LOGIN: Know who the user is
    // PLUS_ME: Access the user profile information
    private static final List<String> AUTH_SCOPES = new ArrayList<String>(
            Arrays.asList(new String[] { 
                    "https://www.googleapis.com/auth/plus.login",
                    "https://www.googleapis.com/auth/plus.me", 
                    "email",
                    "https://www.googleapis.com/auth/plus.profile.emails.read"
            }));
                    
    // Authorization Token Type
    public static final String AUTH_TOKEN_TYPE;
    
    static {
        // Concatenate scope strings to get token type string
        StringBuilder sb = new StringBuilder();
        // The token type is this prefix followed by all four scopes.
        sb.append("oauth2:");
        for (String scope : AUTH_SCOPES) {
            sb.append(scope).append(" ");
        }
        // The loop leaves one trailing space after the last scope, so the result is "oauth2:" plus
        // the scopes separated by single spaces with no space at the end.
        AUTH_TOKEN_TYPE = sb.toString().trim();
    }
    /**
     * Null until the first start, and set back to null after an account is picked so the next
     * start builds a client for the new account.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Holds only the most recent token task; onConnected replaces it and stop cancels it.
     */
    private AuthTask mAuthTask = null;

    private Set<GplusLoginEvent> mAuthEvents = new HashSet<GplusLoginEvent>();

    /**
     * Set by start and cleared by stop or by the task's onPostExecute; while it is true, further
     * start calls are ignored and recovery UI may still be shown.
     */
    private boolean mWorking = false;
    /**
     * True while a connection resolution screen (request code 9003) is up; cleared by that
     * request's result or by stop.
     */
    private boolean mResolving = false;
    /**
     * Stops a second picker from opening before the first one's result (request code 9005) comes
     * back.
     */
    private boolean mPickingAccount = false;

    /**
     * Weak so this callback does not keep the activity alive; every path that needs it goes
     * through getActivity.
     */
    private WeakReference<FragmentActivity> mWeakRefActivity;
    /**
     * GoogleAuthUtil.getToken in the background task uses this application context instead of the
     * activity.
     */
    private Context mAppicationContext;
    private String mAccountName;

    /**
     * The client is not built here; start builds it for the account name current at that time.
     */
    public GplusLegacyLoginCallback(FragmentActivity activity, String accountName) {
        mWeakRefActivity = new WeakReference<FragmentActivity>(activity);
        mAppicationContext = activity.getApplicationContext();
        this.mAccountName = accountName;
    }

    /*
     * GooglePlayServiceClient Implementations
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The profile load and the token task run at the same time, so onResult and onPostExecute
        // can arrive in either order.
        Plus.PeopleApi.load(mGoogleApiClient, "me").setResultCallback(this);
        
        // A fresh task is needed on each connection because an AsyncTask instance can execute only
        // once.
        mAuthTask = new AuthTask();
        mAuthTask.execute(mAccountName);
        AppLog.i("[AUTH]",
                "<GplusLegacyLoginCallback> onConnected(): connected account "
                        + mAccountName);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.i("[AUTH]",
                "<GplusLegacyLoginCallback> onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (result.hasResolution()) {
            try {
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> onConnectionFailed(): connection resolving.");
                // Set before launching the resolution so that a start call made while it is on
                // screen is refused.
                mResolving = true;
                // Must run on UI thread
                result.startResolutionForResult(activity, 9003);
            } catch (IntentSender.SendIntentException e) {
                AppLog.e("[AUTH]",
                        "<GplusLegacyLoginCallback> onConnectionFailed(): connection failed.",
                        e);
                // No resolution screen was shown, so the flag is reset and the failure is reported
                // immediately.
                mResolving = false;
                notifyOnAuthFailure(e.getMessage());
            }
        } else {
            AppLog.e("[AUTH]",
                    "<GplusLegacyLoginCallback> onConnectionFailed(): no resolution");
            int err = result.getErrorCode();
            // A recoverable error shows the Play services dialog; a RESULT_OK from it comes back
            // as request code 9004 and triggers reauthorize.
            if (GooglePlayServicesUtil.isUserRecoverableError(err)) {
                GooglePlayServicesUtil.getErrorDialog(err, activity, 9004).show();
            } else {
                notifyOnAuthFailure(result.getErrorMessage());
            }
        }
    }

    @Override
    public void onResult(People.LoadPeopleResult peopleData) {
        // Only a successful load reads the person buffer; a failed one is logged with its status.
        if (peopleData.getStatus().isSuccess()) {
            PersonBuffer personBuffer = peopleData.getPersonBuffer();
            try {
                int count = personBuffer.getCount();
                AppLog.d("[AUTH]",
                        "<GplusLegacyLoginCallback> onResult(): people: "
                                + count);
                for (int i = 0; i < count; i++) {
                    Person person = personBuffer.get(i);
                    AppLog.d("[AUTH]",
                            "<GplusLegacyLoginCallback> onResult(): Display name: "
                                    + person.getDisplayName());

                    // Each listener is called once per loaded person with that person's display
                    // name.
                    for (GplusLoginEvent evt : mAuthEvents) {
                        evt.onGplusAccountLoaded(this,
                                person.getDisplayName());
                    }
                }
            } finally {
                // Released in finally so the buffer is freed even if a listener throws.
                personBuffer.release();
            }
        } else {
            AppLog.e("[AUTH]",
                    "<GplusLegacyLoginCallback> onResult(): failed to get people information "
                            + peopleData.getStatus());
        }
    }

    @Override
    public void pickAccount(Activity activity) {
        // While a picker is open, calls are ignored; the flag is cleared only in onActivityResult
        // for request code 9005, so it stays set if that result never reaches this object.
        if (!mPickingAccount) {
            activity.startActivityForResult(
                    AccountPicker.newChooseAccountIntent(
                        null, null, new String[] { "com.google" }, true,
                        null, null, null, null), 9005
                    );
            mPickingAccount = true;
        }
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void addAuthEvent(GplusLoginEvent evt) {
        mAuthEvents.add(evt);
    }

    public void removeAuthEvent(GplusLoginEvent evt) {
        mAuthEvents.remove(evt);
    }

    public void removeAuthEvents() {
        mAuthEvents.clear();
    }

    public void start() {
        if (getActivity() == null) {
            return;
        }

        AppLog.i("[AUTH]",
                "<GplusLegacyLoginCallback> start(): connecting client working:"
                        + mWorking + " resolving:" + mResolving);

        // A second start while one is running is dropped, not queued.
        if (mWorking) {
            AppLog.w("[AUTH]",
                    "<GplusLegacyLoginCallback> start(): already working. ignoring redundant call.");
            return; // Ignore redundant calls
        }
        // Set before the resolving check, so mWorking stays true even when the call returns just
        // below.
        mWorking = true;

        if (mResolving) {
            AppLog.e("[AUTH]",
                    "<GplusLegacyLoginCallback> start(): ignoring signal to start because we're resolving a failure.");
            // Can't use this client right now until the current request for
            // authorization finishes.
            return;
        }

        // Builds the client only if none exists, keeping the current account binding.
        initApi();

        // When the client is already connecting or connected, disconnecting and reconnecting
        // forces a new onConnected and so a new token task.
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
        }
    }

    public boolean isWorking() {
        return mWorking;
    }

    /**
     * Does nothing unless start has set mWorking.
     */
    public void stop() {
        if (!mWorking) {
            AppLog.w("[AUTH]",
                    "<GplusLegacyLoginCallback> onStop(): already stopped. Ignoring redundant call.");
            return; // Ignore redundant calls
        }

        AppLog.d("[AUTH]", "<GplusLegacyLoginCallback> onStop(): callback stopping");

        if (mAuthTask != null) {
            AppLog.d("[AUTH]", "<GplusLegacyLoginCallback> onStop(): cancelling token task");
            // Passing false lets a getToken call that is already running finish; the task's
            // isCancelled checks then keep recovery UI from appearing.
            mAuthTask.cancel(false);
        }
        mWorking = false;

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            AppLog.d("[AUTH]",
                    "<GplusLegacyLoginCallback> onStop(): callback disconnecting client");
            // Inside the connected check because clearing the default account needs a connected
            // client; after clearing, the account is not silently reused on the next connection.
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }

        // Reset so that a later start is not refused as "resolving".
        mResolving = false;
    }

    /**
     * Reconnects only a client that start has already built; nothing is built here.
     */
    public void onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Stopping the activity runs the full stop: the task is cancelled, the client is disconnected
     * and the flags are reset.
     */
    public void onStop() {
        stop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getActivity() == null) {
            return;
        }

        // Account picker result: rebuild the client for the chosen account
        if (requestCode == 9005) {
            // Cleared for every result code, including a cancelled picker, so the picker can be
            // opened again.
            mPickingAccount = false;

            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen name under the standard account-name extra key.
                mAccountName = data
                        .getStringExtra("authAccount");

                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        AppLog.d("[AUTH]",
                                "<GplusLegacyLoginCallback> onActivityResult(): RequestCodes.PICK_GOOGLE_ACCOUNT");
                        Plus.AccountApi
                                .clearDefaultAccount(mGoogleApiClient);
                        mGoogleApiClient.disconnect();
                    }
                    // Dropping the client makes initApi build a new one with setAccountName set to
                    // the newly picked account.
                    mGoogleApiClient = null;
                }
                // Ignored if mWorking is still true from an earlier start.
                start();
            }
            // Picker results return here and skip the reconnect handling below.
            return;
        } else if (requestCode == 9003) {
            // The resolution is over whatever its result, so start is accepted again.
            mResolving = false;
            if (resultCode == Activity.RESULT_OK) {
                // If the resolution returned RESULT_OK, we try to connect again
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
            }
        }

        AppLog.i("[AUTH]",
                "<GplusLegacyLoginCallback> onActivityResult(): req= "
                        + requestCode + ", result= " + resultCode);
        // Example: the user approves access on the recovery screen (9002) or repairs Play services
        // from the error dialog (9004), the result is RESULT_OK, and reauthorize reconnects, so
        // onConnected starts a new token task.
        if ((requestCode == 9002 ||
            requestCode == 9004) 
            && resultCode == Activity.RESULT_OK) {
            if (mGoogleApiClient != null) {
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> onActivityResult(): Since activity result was RESULT_OK, reconnecting client.");
                reauthorize();
            } else {
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> onActivityResult(): Activity result was RESULT_OK, but we have no client to reconnect.");
            }
        }
    }

    /**
     * Requires a non-null client; the caller checks for one first. Reconnecting an already
     * connected client forces onConnected to run again.
     */
    public void reauthorize(){
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
        }
    }

    public FragmentActivity getActivity() {
        FragmentActivity activity = mWeakRefActivity.get();

        if (activity == null) {
            AppLog.e("[AUTH]",
                    "<GplusLegacyLoginCallback> getActivity(): lost activity reference");
        }

        return activity;
    }

    /**
     * Hands the token to every registered listener; it runs from onPostExecute on the UI thread.
     */
    public void notifyOnAuthSuccess(String authToken) {
        AppLog.i("[AUTH]",
                "<GplusLegacyAuthCallback> notifyOnAuthSuccess(): Auth success for account "
                        + mAccountName);

        for (GplusLoginEvent evt : mAuthEvents) {
            evt.onGplusSuccess(this, authToken);
        }
    }

    /**
     * Every listener gets the same message; callers pass connection errors, exception messages or
     * the task's own failure text.
     */
    public void notifyOnAuthFailure(String msg) {
        AppLog.i("[AUTH]",
                "<GplusLegacyLoginCallback> notifyOnAuthFailure(): Auth failure for account "
                        + mAccountName);
        for (GplusLoginEvent evt : mAuthEvents) {
            evt.onGplusFailure(this, msg);
        }
    }

    /**
     * Uses request code 9003, so the dialog's result lands in the resolution branch of
     * onActivityResult, which clears mResolving and reconnects on RESULT_OK.
     */
    private void showRecoveryDialog(int statusCode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        GooglePlayServicesUtil.getErrorDialog(statusCode, activity, 9003).show();
    }

    /**
     * The recovery screen's result comes back as request code 9002, where RESULT_OK leads to
     * reauthorize.
     */
    private void showAuthRecoveryFlow(Intent intent) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.startActivityForResult(intent, 9002);
    }

    /**
     * Tasks
     * 
     */

    private class AuthTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Receives the mAccountName value that onConnected passed to execute.
            String accountName = params[0];
            String authToken = null;

            // The catches run from most to least specific: GooglePlayServicesAvailabilityException
            // is a UserRecoverableAuthException, which is a GoogleAuthException, so reordering
            // them would not compile.
            try {
                // Cancellation flow.
                if (isCancelled()) {
                    AppLog.i("[AUTH]",
                            "<GplusLegacyLoginCallback> AuthTask.doInBackground(): task cancelled.");
                    return null;
                }

                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.doInBackground(): starting background auth for "
                                + accountName);

                // Cannot be called on the main thread
                authToken = GoogleAuthUtil.getToken(mAppicationContext,
                        accountName, AUTH_TOKEN_TYPE);

                // Logs only the token's length, never the token itself.
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.doInBackground(): Saving token: "
                                + (authToken == null ? "(null)"
                                        : "(length " + authToken.length()
                                                + ")")
                                + " for account " + accountName);
            } catch (GooglePlayServicesAvailabilityException playEx) {
                // GooglePlayServices was not available for some reason.
                // Prompt the user to install/update/enable GooglePlayServices
                postShowRecoveryDialog(playEx.getConnectionStatusCode());
            } catch (UserRecoverableAuthException userAuthEx) {
                // Start the user recoverable flow to resolve the error
                postShowAuthRecoveryFlow(userAuthEx.getIntent());
            } catch (IOException transientEx) {
                // network or server error occurred.
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.doInBackground(): IOException encountered.",
                        transientEx);
            } catch (GoogleAuthException authEx) {
                // Failure, call didn't work,
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.doInBackground(): GoogleAuthException encountered.",
                        authEx);
            }
            // Every caught exception leaves authToken null, so onPostExecute reports a failure.
            return authToken;
        }

        @Override
        protected void onPostExecute(String authToken) {
            super.onPostExecute(authToken);

            // Runs on the UI thread and frees the instance for the next start whatever the
            // outcome.
            if (mWorking) {
                mWorking = false;
            }

            if (isCancelled()) {
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.onPostExecute(): Task cancelled, so not notifying auth success.");
                notifyOnAuthFailure("google authentication task canceled.");
            } else if (TextUtils.isEmpty(authToken)) {
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.onPostExecute(): auth success. but could't get token");
                notifyOnAuthFailure("google authentication success. but could't get token");
            } else {
                AppLog.i("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.onPostExecute(): Task notifying auth success.");
                notifyOnAuthSuccess(authToken);
            }
        }
        
        /**
         * Called from the background thread; the work is moved to the UI thread, where mWorking is
         * checked again because stop may have run in between.
         */
        private void postShowRecoveryDialog(final int statusCode) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
    
            if (isCancelled()) {
                AppLog.d("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.postShowRecoveryDialog(): Task cancelled, so not showing recovery dialog.");
                return;
            }
            AppLog.d("[AUTH]",
                    "<GplusLegacyLoginCallback> AuthTask.postShowRecoveryDialog(): Requesting display of recovery dialog for status code "
                            + statusCode);
    
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mWorking) {
                        showRecoveryDialog(statusCode);
                    } else {
                        AppLog.e("[AUTH]",
                                "<GplusLegacyLoginCallback> AuthTask.postShowRecoveryDialog(): Activity not started, so not showing recovery dialog.");
                    }
                }
            });
        }

        /**
         * Same hand-off as the recovery dialog: cancellation is checked here and mWorking on the
         * UI thread, so a stopped flow never opens the recovery screen.
         */
        private void postShowAuthRecoveryFlow(final Intent intent) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (isCancelled()) {
                AppLog.d("[AUTH]",
                        "<GplusLegacyLoginCallback> AuthTask.postShowAuthRecoveryFlow(): Task cancelled, so not showing auth recovery flow.");
                return;
            }
            AppLog.d("[AUTH]",
                    "<GplusLegacyLoginCallback> AuthTask.postShowAuthRecoveryFlow(): Requesting display of auth recovery flow.");

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // We don't want to show the auth recovery UI if we've since stopped.
                    if (mWorking) {
                        showAuthRecoveryFlow(intent);
                    } else {
                        AppLog.d("[AUTH]",
                                "<GplusLegacyLoginCallback> AuthTask.postShowAuthRecoveryFlow(): Activity not started, so not showing auth recovery flow.");
                    }
                }
            });
        }
    }

    /**
     * Returns early when the activity is gone or a client already exists, so each client stays
     * bound to the account it was built with.
     */
    private void initApi() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }
        
        if(mGoogleApiClient != null){
            return;
        }
        
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);

        for (String scope : AUTH_SCOPES) {
            builder.addScope(new Scope(scope));
        }
        
        // Registers three app-activity types in the Plus options passed with Plus.API.
        Plus.PlusOptions plusOptions = Plus.PlusOptions.builder()
            .addActivityTypes(
                "http://schemas.google.com/AddActivity",
                "http://schemas.google.com/BuyActivity",
                "http://schemas.google.com/CreateActivity"
                )
            .build();

        // setAccountName binds the connection to mAccountName, which is why picking a new account
        // requires a rebuilt client.
        mGoogleApiClient = builder.addApi(Plus.API, plusOptions)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .setAccountName(mAccountName)
            .build();
    }
}
