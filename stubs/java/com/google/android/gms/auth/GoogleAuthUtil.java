// Stand-in for Google Play services (sign-in): the OAuth2 token of an account is "g." + the
// account name.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "g." + accountName;
    }
}
