/*
 * Builds the random-chat call request from a RandomChatSpec stored by spec(). makeJson routes the
 * header to proxy/discover_call with request "call". It copies the spec's region, gender, age,
 * interest and language elements and its photo value into the body, and returns [header, body] as
 * a string. It uses Gson's JsonObject rather than org.json.
 */
package com.zalleria.alo.network.commad;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalleria.alo.network.RandomChatSpec;

import org.json.JSONException;

public class RandomChatWebCommand extends WebCommand {

    /**
     * Must be set through spec() before makeJson; a null spec causes a NullPointerException at the
     * first getter call.
     */
    private RandomChatSpec mSpec;

    @Override
    String makeJson() throws JSONException {
        final JsonObject header = new JsonObject();
        final JsonObject body = new JsonObject();

        JsonArray array = new JsonArray();
        array.add("proxy");
        array.add("discover_call");

        header.add("to", array);
        header.addProperty("request", "call");
        // Each filter is added as the JsonElement the spec returns, so its exact shape is decided
        // by RandomChatSpec.
        body.add("region", mSpec.getRegionToJson());
        body.add("gender", mSpec.getGenderToJson());
        body.add("age", mSpec.getAgeToJson());
        body.add("interest", mSpec.getInterestToJson());
        body.add("language", mSpec.getLanguageToJson());
        body.addProperty("photo", mSpec.getPhotoValue());

        JsonArray jsonArray = new JsonArray();
        jsonArray.add(header);
        jsonArray.add(body);

        return jsonArray.toString();
    }

    public RandomChatWebCommand spec(RandomChatSpec spec) {
        this.mSpec = spec;

        return this;
    }
}
