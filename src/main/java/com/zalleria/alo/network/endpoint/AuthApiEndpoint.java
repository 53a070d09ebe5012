/*
 * Declares the Retrofit calls that sign a user in or create an account, each emitting an
 * AuthApiResponse through an RxJava Observable. Every call sends the same four trailing values:
 * push token, locale, timezone and app credential. The calls differ in how the user is identified:
 * an id and password, a login credential from an earlier sign-in, a caller-typed access token, or
 * a new account's details.
 */
package com.zalleria.alo.network.endpoint;

import com.zalleria.alo.model.AuthApiResponse;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface AuthApiEndpoint {

    /**
     * The fixed type=email in the path is merged with the annotated parameters, so the request
     * carries type=email plus the six values below.
     */
    @GET("/v1/auth?type=email")
    Observable<AuthApiResponse> emailAuthenticate(@Query("id") String id,
                                                  @Query("password") String password,
                                                  @Query("push_token") String push_token,
                                                  @Query("locale") String locale,
                                                  @Query("timezone") String timezone,
                                                  @Query("app_credential") String app_credential);

    /**
     * Same shape as the email call, but the path fixes type=login and the user is identified only
     * by an existing login credential.
     */
    @GET("/v1/auth?type=login")
    Observable<AuthApiResponse> tokenAuthenticate(@Query("login_credential") String login_credential,
                                                  @Query("push_token") String push_token,
                                                  @Query("locale") String locale,
                                                  @Query("timezone") String timezone,
                                                  @Query("app_credential") String app_credential);

    /**
     * Unlike the two calls above, type is not fixed in the path; the caller supplies it next to
     * access_token.
     */
    @GET("/v1/auth")
    Observable<AuthApiResponse> oAuthAuthenticate(@Query("type") String type,
                                                  @Query("access_token") String access_token,
                                                  @Query("push_token") String push_token,
                                                  @Query("locale") String locale,
                                                  @Query("timezone") String timezone,
                                                  @Query("app_credential") String app_credential);

    /**
     * A POST with no body: every value, including password, birthday and gender, is sent as a
     * query parameter.
     */
    @POST("/v1/users")
    Observable<AuthApiResponse> signUp(@Query("id") String id,
                                       @Query("id_type") String id_type,
                                       @Query("password") String password,
                                       @Query("birthday") String birthday,
                                       @Query("gender") String gender,
                                       @Query("push_token") String push_token,
                                       @Query("locale") String locale,
                                       @Query("timezone") String timezone,
                                       @Query("app_credential") String app_credential);
}
