// Stand-in for the Facebook SDK (Graph API): the response of a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mGraphObject;
    private final String mError;

    GraphResponse(JSONObject graphObject, String error) {
        mGraphObject = graphObject;
        mError = error;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + (mError == null ? 200 : 400)
                + ", graphObject: " + mGraphObject + ", error: " + mError + "}";
    }
}
