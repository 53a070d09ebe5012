/*
 * Signs the session out by sending its login credential to /v1/signout, then parses the reply as a
 * generic ApiResponse.
 */
package com.zalleria.alo.network.endpoint;

import com.zalleria.alo.model.ApiResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface CommonApiEndpoint {
    @GET("/v1/signout")
    Observable<ApiResponse> signOut(@Query("login_credential") String login_credential);
}
