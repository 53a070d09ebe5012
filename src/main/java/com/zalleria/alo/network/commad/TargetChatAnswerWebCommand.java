/*
 * Builds the answer message for a targeted call. The header is routed to proxy/target_call with
 * request "answer", and the body holds the cid set by cid() plus photo set to false. makeJson
 * returns the two objects as a JSON array string, in the same [header, body] shape as the other
 * chat commands.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONException;

public class TargetChatAnswerWebCommand extends WebCommand {

    private String mCid;

    @Override
    String makeJson() throws JSONException {

        final JsonObject header = new JsonObject();
        final JsonObject body = new JsonObject();

        JsonArray array = new JsonArray();
        array.add("proxy");
        array.add("target_call");
        header.add("to", array);
        header.addProperty("request", "answer");
        body.addProperty("cid", mCid);
        // Photo is hard-coded to false for every answer.
        body.addProperty("photo", false);

        JsonArray jsonArray = new JsonArray();
        jsonArray.add(header);
        jsonArray.add(body);

        return jsonArray.toString();
    }

    /**
     * Rejects null and empty strings, so a cid that is set is never blank.
     */
    public TargetChatAnswerWebCommand cid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("TargetChatAnswerWebCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

}
