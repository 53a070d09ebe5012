/*
 * Both calls hit the same /v1/friend path and differ only in their query parameters and in the
 * response model they parse.
 */
package com.zalleria.alo.network.endpoint;

import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.model.FriendsListApiResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface FriendsApiEndpoint {

    /**
     * The do value chooses the operation applied to friend fid.
     */
    @GET("/v1/friend?")
    Observable<FriendsApiResponse> commandFriend(@Query("do") String doAction,
                                                 @Query("fid") String fid,
                                                 @Query("login_credential") String login_credential);

    @GET("/v1/friend?")
    Observable<FriendsListApiResponse> friendsList(@Query("timestamp") long timestamp,
                                                   @Query("login_credential") String login_credential);

}
