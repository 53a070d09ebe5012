/*
 * Retrofit calls for the in-app store. Three GETs read the general, star and ticket shop listings,
 * and the other calls drive purchases. The Play Store calls take a product_id to fetch a developer
 * payload, then post back the purchase data and its signature. Star-store ticket purchases need
 * only the product and the two credentials.
 */
package com.zalleria.alo.network.endpoint;

import com.google.gson.JsonObject;
import com.zalleria.alo.model.InAppDeveloperPayloadApiResponse;
import com.zalleria.alo.model.InAppShopApiResponse;
import com.zalleria.alo.model.InAppStarShopApiResponse;
import com.zalleria.alo.model.InAppTicketShopApiResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface InAppApiEndpoint {
    @GET("/v1/shop?")
    Observable<InAppShopApiResponse> getShopInfo(@Query("login_credential") String login_credential);

    @GET("/v1/shop/star_shop?")
    Observable<InAppStarShopApiResponse> getStarShopInfo(@Query("login_credential") String login_credential);

    @GET("/v1/shop/ticket_shop?")
    Observable<InAppTicketShopApiResponse> getTicketShopInfo(@Query("login_credential") String login_credential);

    @GET("/v1/order/playstore/developer_payload?")
    Observable<InAppDeveloperPayloadApiResponse> devloperPayload(@Query("product_id") String product_id,
                                                                 @Query("login_credential") String login_credential,
                                                                 @Query("app_credential") String app_credential);


    /**
     * Retrofit sends the boolean multi as the string true or false. purchase_data and
     * data_signature are form fields, so they are URL-encoded in the body rather than the path.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/v1/order/playstore")
    Observable<JsonObject> verifyDevelopPayload(@Field("multi") boolean multi,
                                                @Field("login_credential") String login_credential,
                                                @Field("app_credential") String app_credential,
                                                @Field("purchase_data") String purchase_data,
                                                @Field("data_signature") String data_signature);

    /**
     * Unlike the Play Store verification, this sends no purchase data or signature: only
     * product_id and the login and app credentials.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/v1/order/starstore")
    Observable<JsonObject> purchaseTicket(@Field("product_id") String product_id,
                                          @Field("login_credential") String login_credential,
                                          @Field("app_credential") String app_credential);
}
