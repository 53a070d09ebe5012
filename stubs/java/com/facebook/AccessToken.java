// Stand-in for the Facebook SDK (sign-in service): the access token of the signed-in Facebook
// user. The current token lives in memory; setting it tells every tracking AccessTokenTracker.
package com.facebook;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = sCurrentAccessToken;
        sCurrentAccessToken = accessToken;
        AccessTokenTracker.notifyCurrentAccessTokenChanged(oldAccessToken, accessToken);
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + mUserId + "}";
    }
}
