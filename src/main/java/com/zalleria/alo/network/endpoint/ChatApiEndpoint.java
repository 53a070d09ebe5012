/*
 * Retrofit calls on one target call, identified by the cid path segment and authorised by a login
 * credential passed as a query parameter.
 */
package com.zalleria.alo.network.endpoint;

import com.zalleria.alo.model.TargetChatInfoApiResponse;
import com.zalleria.alo.model.TargetChatRejectApiResponse;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ChatApiEndpoint {
    @GET("v1/target_call/{cid}")
    Observable<TargetChatInfoApiResponse> getInfo(@Path("cid") String cid, @Query("login_credential") String credential);

    /**
     * The path always sends do=reject and reason=busy.
     */
    @GET("v1/target_call/{cid}?do=reject&reason=busy")
    Observable<TargetChatRejectApiResponse> reject(@Path("cid") String cid, @Query("login_credential") String credential);
}
