package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The developer payload the server issues for one product; the product id returned here is the
 * one that is bought.
 */
public class InAppDeveloperPayloadApiResponse extends InAppApiResponse {

    @Expose
    @SerializedName("product_id")
    private String productId;

    @Expose
    @SerializedName("developer_payload")
    private String developerPayload;

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "[success = " + isSuccess() + ", product_id = " + productId
                + ", developer_payload = " + developerPayload + "]";
    }
}
