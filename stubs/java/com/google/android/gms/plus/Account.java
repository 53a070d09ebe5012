// Stand-in for Google Play services (Google+ API, sign-in): the client's default account. No
// account is remembered between clients in this stand-in, so clearing it only logs.
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    Account() {
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        Log.d("Plus", "clearDefaultAccount " + client.getAccountName());
    }
}
