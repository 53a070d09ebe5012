/*
 * Builds a Google API client with the Plus API and a fixed scope list once, in the constructor,
 * and keeps only a weak reference to the activity that created it. The host activity drives the
 * client's connection through onStart and onStop. start launches the Google Sign-In screen under
 * request code 9001, stop signs out and revoke revokes access. Each outcome reaches the registered
 * GplusLoginEvent listeners through the notify helpers, and onResult passes each loaded person's
 * display name to every listener. The listener set is the shared state that all of these
 * notification paths read.
 */
package com.zalleria.alo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gplus Login (Auto Manage)
 */

public class GplusAutoManageLoginCallback implements GplusLoginCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<People.LoadPeopleResult> {
    // Authorization Scopes
    // PLUS_LOGIN: Know who the user is
    // PLUS_ME: Access the user profile information
    private static final List<String> AUTH_SCOPES = new ArrayList<String>(
            Arrays.asList(new String[] { "https://www.googleapis.com/auth/plus.login",
                    "https://www.googleapis.com/auth/plus.me",
                    "profile" }));

    // Authorization Token Type
    public static final String AUTH_TOKEN_TYPE;

    static {
        // Concatenate scope strings to get token type string
        StringBuilder sb = new StringBuilder();
        // The token type is the "oauth2:" prefix followed by the scopes separated by spaces.
        sb.append("oauth2:");
        for (String scope : AUTH_SCOPES) {
            sb.append(scope).append(" ");
        }
        // For scopes A and B the builder holds "oauth2:A B " and trim drops only the trailing
        // space the loop leaves, giving "oauth2:A B".
        AUTH_TOKEN_TYPE = sb.toString().trim();
    }

    /**
     * Built once by initApi and left null if the activity was already gone at construction;
     * onStart, onStop, start, stop and revoke all call through it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * A HashSet, so registering the same listener twice stores it once, and listeners are notified
     * in no guaranteed order.
     */
    private Set<GplusLoginEvent> mAuthEvents = new HashSet<GplusLoginEvent>();

    /**
     * Value reported by isWorking; starts false.
     */
    boolean mStarted = false;

    /**
     * Weak, so holding this callback does not keep the activity alive; code that needs the
     * activity goes through getActivity and returns early on null.
     */
    WeakReference<FragmentActivity> mWeakRefActivity;
    Context mAppicationContext;
    /**
     * Returned by getAccountName and included in the notify helpers' log lines.
     */
    String mAccountName;

    /**
     * The client is built here and not in start, so onStart can connect it as soon as the activity
     * starts.
     */
    public GplusAutoManageLoginCallback(FragmentActivity activity) {
        mWeakRefActivity = new WeakReference<FragmentActivity>(activity);
        mAppicationContext = activity.getApplicationContext();

        AppLog.i("[AUTH]", "<GplusAutoManageLoginCallback> constructor");

        initApi();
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
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.i("[AUTH]",
                "<GplusLegacyLoginCallback> onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
    }

    @Override
    public void onResult(People.LoadPeopleResult peopleData) {
        // The person buffer is read only when the load status reports success; otherwise just the
        // status is logged.
        if (peopleData.getStatus().isSuccess()) {
            PersonBuffer personBuffer = peopleData.getPersonBuffer();
            try {
                int count = personBuffer.getCount();
                AppLog.d("[AUTH]",
                        "<GplusLegacyLoginCallback> onResult(): people: "
                                + count);
                // Every listener is called once per person, so N people and M listeners give N×M
                // onGplusAccountLoaded calls.
                for (int i = 0; i < count; i++) {
                    Person person = personBuffer.get(i);
                    AppLog.d("[AUTH]",
                            "<GplusLegacyLoginCallback> onResult(): Display name: "
                                    + person.getDisplayName());

                    for (GplusLoginEvent evt : mAuthEvents) {
                        evt.onGplusAccountLoaded(this,
                                person.getDisplayName());
                    }
                }
            } finally {
                // Released in finally so the buffer is freed even when a listener throws.
                personBuffer.release();
            }
        } else {
            AppLog.e("[AUTH]",
                    "<GplusLegacyLoginCallback> onResult(): startActivityForResult "
                            + peopleData.getStatus());
        }
    }

    /**
     * The true flag makes the picker prompt even when only one account exists; the chosen account
     * comes back through the activity's onActivityResult.
     */
    @Override
    public void pickAccount(Activity activity) {
        // Shows the account picker for Google accounts (request code 9005)
        activity.startActivityForResult(
                AccountPicker.newChooseAccountIntent(
                        null, null, new String[] { "com.google" }, true,
                        null, null, null, null), 9005);
    }

    public String getAccountName() {
        return mAccountName;
    }

    /**
     * Adding a listener that is already present has no effect.
     */
    public void addAuthEvent(GplusLoginEvent evt) {
        mAuthEvents.add(evt);
    }

    /**
     * Removing a listener that was never added is a no-op.
     */
    public void removeAuthEvent(GplusLoginEvent evt) {
        mAuthEvents.remove(evt);
    }

    public void removeAuthEvents() {
        mAuthEvents.clear();
    }

    /**
     * Does nothing when the activity is gone; otherwise the sign-in result is delivered to that
     * activity's onActivityResult with request code 9001.
     */
    public void start() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, 9001);
    }

    public boolean isWorking() {
        return mStarted;
    }

    /**
     * Sign-out is asynchronous; listeners get onGplusSignOut when the status arrives, whether or
     * not it reports success.
     */
    public void stop() {
        /**
         * Sign-out
         */
        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        notifyOnSignOut();
                    }
                });
    }

    /**
     * Every revoke result, successful or not, reaches listeners as onGplusFailure carrying the
     * status message.
     */
    public void revoke() {
        /**
         * Revoke
         */
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        notifyOnAuthFailure(status.getStatusMessage());
                    }
                });
    }

    /**
     * Paired with onStop so the client's connection follows the activity's visible lifecycle.
     */
    public void onStart() {
        mGoogleApiClient.connect();
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    public void onSaveInstanceState(Bundle outState){
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Logs an error when the reference has been cleared, and callers must handle the null it then
     * returns.
     */
    public FragmentActivity getActivity() {
        FragmentActivity activity = mWeakRefActivity.get();

        if (activity == null) {
            AppLog.e("[AUTH]",
                    "<GplusLegacyLoginCallback> getActivity(): lost activity reference");
        }

        return activity;
    }

    /**
     * Hands the token to every registered listener.
     */
    private void notifyOnAuthSuccess(String authToken) {
        AppLog.i("[AUTH]",
                "<GplusAutoManageLoginCallback> notifyOnAuthSuccess(): Auth success for account "
                        + mAccountName);

        for (GplusLoginEvent evt : mAuthEvents) {
            evt.onGplusSuccess(this, authToken);
        }
    }

    private void notifyOnAuthFailure(String msg) {
        AppLog.i("[AUTH]",
                "<GplusAutoManageLoginCallback> notifyOnAuthFailure(): Auth failure for account "
                        + mAccountName);
        for (GplusLoginEvent evt : mAuthEvents) {
            evt.onGplusFailure(this, msg);
        }
    }

    /**
     * Sign-out carries no data; each listener only learns that it happened.
     */
    private void notifyOnSignOut() {
        for (GplusLoginEvent evt : mAuthEvents) {
            evt.onGplusSignOut(this);
        }
    }

    /**
     * Returns early when the activity is gone or a client already exists, so it builds at most one
     * client per instance.
     */
    private void initApi() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (mGoogleApiClient != null) {
            return;
        }

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);

        // Every entry in AUTH_SCOPES is requested from the client as its own Scope.
        for(String scope : AUTH_SCOPES){
            builder.addScope(new Scope(scope));
        }

        // This object is both the connection callback and the failure listener, so the client
        // reports to onConnected, onConnectionSuspended and onConnectionFailed here.
        mGoogleApiClient = builder
                .addApi(Plus.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }
}
