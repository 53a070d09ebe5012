/*
 * Retrofit calls for the URL call code. getSiToken posts the login credential; the other three
 * calls authorise with a userAccessToken query value instead, to read, change or reset the code.
 */
package com.zalleria.alo.network.endpoint;

import com.google.gson.JsonObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface UrlCallApiEndpoint {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/v1/si/accessToken")
    Observable<JsonObject> getSiToken(@Field("login_credential") String login_credential);

    @GET("/si/user/code?")
    Observable<JsonObject> getUrlCallCode(@Query("userAccessToken") String token);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/si/user/code/setWithNumeric10?")
    Observable<JsonObject> changeCallCode(@Query("code") String code, @Query("userAccessToken") String token, @Field("empty") String filed);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/si/user/code/resetWithNumeric10?")
    Observable<JsonObject> resetCallCode(@Query("userAccessToken") String token, @Field("empty") String filed);

}
