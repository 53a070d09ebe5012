/*
 * Looks up an id under /v1/users/google or /v1/users/facebook, sending the app credential and
 * returning a raw Gson JsonObject.
 */
package com.zalleria.alo.network.endpoint;

import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface UserApiEndpoint {

    @GET("/v1/users/google")
    Observable<JsonObject> lookUpGoogleId(@Query("id") String id, @Query("app_credential") String app_credential);

    @GET("/v1/users/facebook")
    Observable<JsonObject> lookUpFacebookId(@Query("id") String id, @Query("app_credential") String app_credential);
}
