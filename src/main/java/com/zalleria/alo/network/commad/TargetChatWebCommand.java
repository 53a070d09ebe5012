/*
 * Builds the targeted call request from a TargetChatSpec stored by spec(). The header is routed to
 * proxy/target_call with request "call". Every entry of the spec's property map becomes a string
 * field in the body, followed by the photo value. makeJson returns [header, body] as a JSON
 * string.
 */
package com.zalleria.alo.network.commad;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalleria.alo.network.TargetChatSpec;

import java.util.Map;

import org.json.JSONException;

public class TargetChatWebCommand extends WebCommand {

    private TargetChatSpec mSpec;

    @Override
    String makeJson() throws JSONException {

        final JsonObject header = new JsonObject();
        final JsonObject body = new JsonObject();

        JsonArray array = new JsonArray();
        array.add("proxy");
        array.add("target_call");

        header.add("to", array);
        header.addProperty("request", "call");

        // Each key becomes its own body field. For example, {"uid":"42"} becomes "uid":"42". A
        // null spec throws NullPointerException here.
        for (Map.Entry<String, String> entry : mSpec.getProperty().entrySet()) {
            body.addProperty(entry.getKey(), entry.getValue());
        }

        // Photo is added after the loop, so it overwrites any "photo" entry from the property map.
        body.addProperty("photo", mSpec.getPhotoValue());

        JsonArray jsonArray = new JsonArray();
        jsonArray.add(header);
        jsonArray.add(body);

        return jsonArray.toString();
    }

    public TargetChatWebCommand spec(TargetChatSpec spec) {
        this.mSpec = spec;

        return this;
    }
}
