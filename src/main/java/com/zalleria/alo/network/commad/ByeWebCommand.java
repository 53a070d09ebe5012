/*
 * Builds the hang-up frame for one call: makeJson wraps a single header in a JSON array and
 * addresses it through proxy, call and the call id set by cid.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the peer in call mCid that this side hangs up. The frame has a header only.
 */
public class ByeWebCommand extends WebCommand {

    private String mCid;

    @Override
    String makeJson() throws JSONException {

        final JSONObject header = new JSONObject();

        // For cid "c1" the route is ["proxy","call","c1"]; the frame has no body element.
        JSONArray array = new JSONArray().put("proxy").put("call").put(mCid);
        header.putOpt("to", array);
        header.put("peer", "bye");

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(header);

        return jsonArray.toString();
    }

    public ByeWebCommand cid(String cid) {
        // TextUtils.isEmpty covers both null and "", so either one throws before mCid is set.
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("ByeWebCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }
}
