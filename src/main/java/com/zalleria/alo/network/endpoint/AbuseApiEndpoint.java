/*
 * Reports a user. The uid, a type string and the caller's login credential go as form fields in a
 * POST body, and the server's reply comes back as a raw Gson JsonObject.
 */
package com.zalleria.alo.network.endpoint;

import com.google.gson.JsonObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface AbuseApiEndpoint {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/v1/abuse?")
    Observable<JsonObject> siren(@Field("uid") String uid,
                                 @Field("type") String type,
                                 @Field("login_credential") String login_credential);
}
