/*
 * Retrofit calls that read and change the user's inventory. They cover star and ticket balances,
 * the inventory2 listing and inbox, a receive call keyed by type and tid, and gifting stars. Every
 * call carries the login credential. All but one return RxJava Observables of typed response
 * models.
 */
package com.zalleria.alo.network.endpoint;

import com.zalleria.alo.model.InventoryApiResponse;
import com.zalleria.alo.model.InventoryGiftStarApiResponse;
import com.zalleria.alo.model.InventoryInboxApiResponse;
import com.zalleria.alo.model.InventoryReceiveApiResponse;
import com.zalleria.alo.model.InventoryTicketApiResponse;
import com.zalleria.alo.model.StarApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface InventoryApiEndpoint {
    @GET("/v1/inventory/star?")
    Observable<StarApiResponse> star(@Query("login_credential") String login_credential);

    /**
     * Same request as star, but it returns a Retrofit Call. The caller can run execute() on its
     * own thread and get the result synchronously, or enqueue it, instead of subscribing.
     */
    @GET("/v1/inventory/star?")
    Call<StarApiResponse> starSync(@Query("login_credential") String login_credential);

    @GET("/v1/inventory/ticket?")
    Observable<InventoryTicketApiResponse> ticket(@Query("login_credential") String login_credential);

    @GET("/v1/inventory2?")
    Observable<InventoryApiResponse> inventory(@Query("login_credential") String login_credential);

    @GET("/v1/inventory2/inbox?")
    Observable<InventoryInboxApiResponse> inbox(@Query("login_credential") String login_credential);

    @GET("/v1/inventory2/receive?")
    Observable<InventoryReceiveApiResponse> receive(@Query("login_credential") String login_credential,
                                                    @Query("type") String type,
                                                    @Query("tid") String tid);

    /**
     * The recipient goes in the form field named to and the count in star. The int is sent as its
     * decimal text, so 5 becomes star=5.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/v1/inventory2/gift_star")
    Observable<InventoryGiftStarApiResponse> giftStar(@Field("login_credential") String login_credential,
                                                      @Field("to") String uid,
                                                      @Field("star") int star);
}
