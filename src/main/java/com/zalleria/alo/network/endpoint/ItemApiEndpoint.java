/*
 * Retrofit calls for the item catalogue, the user's owned items and buying an item. Unlike the
 * other endpoints in this package, replies are parsed into Jackson JsonNode trees.
 */
package com.zalleria.alo.network.endpoint;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface ItemApiEndpoint {
    @GET("/v1/item?")
    Observable<JsonNode> item(@Query("login_credential") String login_credential);

    @GET("/v1/inventory/item?")
    Observable<JsonNode> inventoryItem(@Query("login_credential") String login_credential);

    /**
     * Buys product_id, with the login and app credentials sent as form fields in the POST body.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/v1/order/itemstore?")
    Observable<JsonNode> purchaseItem(@Field("product_id") String product_id,
                                      @Field("login_credential") String login_credential,
                                      @Field("app_credential") String app_credential);

}
