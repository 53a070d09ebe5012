/*
 * Builds the cancel message for a targeted call. The header is routed to proxy/target_call with
 * request "cancel", and the body holds only the cid from cid(), with no photo field. makeJson
 * returns [header, body] serialized as one JSON string.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONException;

public class TargetChatCancelWebCommand extends WebCommand {

    private String mCid;

    @Override
    String makeJson() throws JSONException {

        final JsonObject header = new JsonObject();
        final JsonObject body = new JsonObject();

        JsonArray array = new JsonArray();
        array.add("proxy");
        array.add("target_call");
        header.add("to", array);
        header.addProperty("request", "cancel");
        body.addProperty("cid", mCid);

        JsonArray jsonArray = new JsonArray();
        jsonArray.add(header);
        jsonArray.add(body);

        return jsonArray.toString();
    }

    /**
     * Throws IllegalArgumentException on null or empty input, which keeps blank ids out of the
     * body.
     */
    public TargetChatCancelWebCommand cid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("TargetChatCancelWebCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

}
