package com.zalleria.alo.network.commad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the chat WebSocket open; the server answers with a "keepalive" response. The body is an
 * empty object, kept so the message is still a [header, body] pair.
 */
public class KeepAliveWebCommand extends WebCommand {

    @Override
    String makeJson() throws JSONException {

        final JSONObject header = new JSONObject();
        final JSONObject body = new JSONObject();

        JSONArray array = new JSONArray().put("proxy");
        header.putOpt("to", array);
        header.put("request", "keepalive");

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(header);
        jsonArray.put(body);

        return jsonArray.toString();
    }
}
