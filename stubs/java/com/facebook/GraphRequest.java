// Stand-in for the Facebook SDK (Graph API). The friends request ("me/friends") reports the
// Facebook ids listed, comma-separated, in the system property alo.signin.facebook.friends, as
// the Graph API's objects {"id", "name"}; the callback runs on the main thread. Without an access
// token the request fails with a null array.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONArrayCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        final JSONArray friends;
        final GraphResponse response;
        if (mAccessToken == null) {
            friends = null;
            response = new GraphResponse(null, "An active access token must be used");
        } else {
            friends = new JSONArray();
            try {
                for (String id : System.getProperty("alo.signin.facebook.friends", "").split(",")) {
                    id = id.trim();
                    if (!id.isEmpty()) {
                        friends.put(new JSONObject().put("id", id).put("name", "Facebook " + id));
                    }
                }
                response = new GraphResponse(new JSONObject().put("data", friends), null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(friends, response);
            }
        });
    }
}
