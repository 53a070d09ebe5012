// Stand-in for Google Play services (client connection). connect() succeeds at once: the client
// is connected and its ConnectionCallbacks hear onConnected on the main thread. The account is
// the one given to the builder, else the system property alo.signin.google.account (default
// tester@gmail.example).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final String mAccountName;
    private boolean mConnected;
    private final Runnable mNotifyConnected = new Runnable() {
        @Override
        public void run() {
            for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mAccountName = builder.mAccountName;
    }

    /** The account this client signs in with. */
    public String getAccountName() {
        return mAccountName != null ? mAccountName
                : System.getProperty("alo.signin.google.account", "tester@gmail.example");
    }

    public void connect() {
        if (mConnected) {
            return;
        }
        Log.d(TAG, "connect " + getAccountName());
        // Set before onConnected is posted, so isConnected is true at once, while Play services
        // report false until the connection completes.
        mConnected = true;
        mHandler.post(mNotifyConnected);
    }

    public void disconnect() {
        mConnected = false;
        mHandler.removeCallbacks(mNotifyConnected);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Always false, since connect completes at once in this stub.
     */
    public boolean isConnecting() {
        return false;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private String mAccountName;

        public Builder(Context context) {
        }

        /**
         * Scopes and APIs are ignored here.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public <O> Builder addApi(Api<O> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped, so onConnectionFailed never runs in this stub.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
