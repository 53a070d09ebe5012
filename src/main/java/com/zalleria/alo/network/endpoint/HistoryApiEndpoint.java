/*
 * Retrofit calls for announcements and call history, each authorised by a login credential and
 * each returning an untyped Gson JsonObject for the caller to read. Listing comes in overloaded
 * pairs: one GET with do, limit and order, and a variant that adds a tid.
 */
package com.zalleria.alo.network.endpoint;

import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface HistoryApiEndpoint {

    @GET("/v1/announcement?")
    Observable<JsonObject> announcementList(@Query("do") String doAction,
                                            @Query("limit") int limit,
                                            @Query("order") String order,
                                            @Query("login_credential") String login_credential);

    /**
     * Retrofit leaves out a query parameter whose value is null. Passing a null tid here therefore
     * sends the same request as the shorter overload.
     */
    @GET("/v1/announcement?")
    Observable<JsonObject> announcementList(@Query("do") String doAction,
                                            @Query("limit") int limit,
                                            @Query("order") String order,
                                            @Query("tid") String tid,
                                            @Query("login_credential") String login_credential);

    @GET("/v1/history/recent_tid?")
    Observable<JsonObject> historyTid(@Query("login_credential") String login_credential);

    @GET("/v1/history?")
    Observable<JsonObject> historyList(@Query("do") String doAction,
                                       @Query("limit") int limit,
                                       @Query("order") String order,
                                       @Query("login_credential") String login_credential);

    @GET("/v1/history?")
    Observable<JsonObject> historyList(@Query("do") String doAction,
                                       @Query("limit") int limit,
                                       @Query("order") String order,
                                       @Query("tid") String tid,
                                       @Query("login_credential") String login_credential);

    /**
     * Clearing and deleting use the same /v1/history path as listing; only the do value tells the
     * server which action to take.
     */
    @GET("/v1/history?")
    Observable<JsonObject> clearHistory(@Query("do") String doAction,
                                        @Query("login_credential") String login_credential);

    /**
     * Retrofit expands the array into one tid parameter per element and skips null elements, so
     * {"a", null, "b"} sends tid=a&tid=b.
     */
    @GET("/v1/history?")
    Observable<JsonObject> deleteHistoryItem(@Query("do") String doAction,
                                             @Query("tid") String[] tid,
                                             @Query("login_credential") String login_credential);
}
