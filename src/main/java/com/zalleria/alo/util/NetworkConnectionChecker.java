package com.zalleria.alo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalleria.alo.manager.AndroidContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the device has a network connection and reports changes to registered listeners.
 * A connectivity broadcast receiver is registered while at least one listener is; listeners hear
 * only real changes of the connected state, on the main thread.
 */
public class NetworkConnectionChecker {

    private final Context mContext;
    private final List<OnNetworkConnectivityChangeListener> mListeners = new ArrayList<>();
    private boolean mConnected;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = isConnectedNow();
            if (connected != mConnected) {
                mConnected = connected;
                for (OnNetworkConnectivityChangeListener listener : new ArrayList<>(mListeners)) {
                    listener.networkConnectivityChanged(connected);
                }
            }
        }
    };

    public NetworkConnectionChecker() {
        mContext = AndroidContext.instance().getApplication();
        mConnected = isConnectedNow();
    }

    public boolean isConnectedNow() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The first listener starts watching the connection; the state at that moment is the base the
     * next change is measured against.
     */
    public void registerListener(OnNetworkConnectivityChangeListener listener) {
        if (mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        if (mListeners.size() == 1) {
            mConnected = isConnectedNow();
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * The last listener leaving stops watching the connection.
     */
    public void unregisterListener(OnNetworkConnectivityChangeListener listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    public interface OnNetworkConnectivityChangeListener {
        void networkConnectivityChanged(boolean networkConnected);
    }
}
