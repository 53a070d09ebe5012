/*
 * Fetches discover parameters for a language and country, authorised by the app credential rather
 * than a login credential.
 */
package com.zalleria.alo.network.endpoint;

import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ParamsApiEndpoint {
    @GET("/v1/params/discover?")
    Observable<JsonObject> params(@Query("language") String language, @Query("country") String country,
                                  @Query("app_credential") String app_credential);
}
