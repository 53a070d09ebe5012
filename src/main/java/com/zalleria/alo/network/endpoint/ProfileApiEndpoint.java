/*
 * Retrofit calls that read and edit profiles: fetching a profile by fid, a counter action, and
 * updating the display name, screenshot setting and status text. They also manage photos kept in
 * named slots and read or create the user's direct call code. Text updates are GETs carrying the
 * new value as a query parameter; photo uploads are multipart POSTs.
 */
package com.zalleria.alo.network.endpoint;

import com.google.gson.JsonObject;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.model.UrlCallCodeApiResponse;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ProfileApiEndpoint {

    @GET("/v1/profile?")
    Observable<ProfileApiResponse> profile(@Query("fid") String fid,
                                           @Query("login_credential") String login_credential);

    /**
     * The do value selects what the server does with the counter of profile fid.
     */
    @GET("/v1/profile/counter?")
    Observable<JsonObject> counter(@Query("do") String doAction,
                                   @Query("fid") String fid,
                                   @Query("login_credential") String login_credential);

    @GET("/v1/profile/name_display?")
    Observable<JsonObject> updateDisplayName(@Query("name_display") String name_display,
                                             @Query("login_credential") String login_credential);

    @GET("/v1/profile/setting?")
    Observable<JsonObject> updateScreenShotState(@Query("allow_screenshot") String allow_screenshot,
                                                 @Query("login_credential") String login_credential);

    @GET("/v1/profile/whatsup?")
    Observable<JsonObject> updateWhatsUp(@Query("whatsup") String whatsup,
                                         @Query("login_credential") String login_credential);

    @Multipart
    @POST("/v1/photo/profile/me/{slot_name}/main")
    Observable<JsonObject> uploadProfilePhoto(@Path("slot_name") String slot_name,
                                              @Part MultipartBody.Part width,
                                              @Part MultipartBody.Part height,
                                              @Part MultipartBody.Part img);

    /**
     * Same multipart shape as uploadProfilePhoto, but the last path segment targets the slot's
     * back image instead of its main one.
     */
    @Multipart
    @POST("/v1/photo/profile/me/{slot_name}/back")
    Observable<JsonObject> uploadProfileBack(@Path("slot_name") String slot_name,
                                             @Part MultipartBody.Part width,
                                             @Part MultipartBody.Part height,
                                             @Part MultipartBody.Part img);

    /**
     * Retrofit URL-encodes slot_name by default, so a name containing a slash becomes %2F rather
     * than an extra path segment.
     */
    @GET("/v1/photo/profile/me/{slot_name}/copy_to_default?")
    Observable<JsonObject> coypToDefault(@Path("slot_name") String slot_name,
                                         @Query("login_credential") String login_credential);

    @GET("/v1/photo/profile/me/{slot_name}/delete?")
    Observable<JsonObject> delete(@Path("slot_name") String slot_name,
                                  @Query("login_credential") String login_credential);

    @GET("/v1/user_direct_code?")
    Observable<UrlCallCodeApiResponse> getUserUrlCallCode(@Query("login_credential") String login_credential);

    /**
     * Creates the code with a form POST to the same path the GET above reads, and parses the reply
     * into the same UrlCallCodeApiResponse.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/v1/user_direct_code")
    Observable<UrlCallCodeApiResponse> makeUserUrlCallCode(@Field("login_credential") String login_credential);

}
