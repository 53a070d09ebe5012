/*
 * Gson model of the star shop reply: the "success" flag inherited through InAppApiResponse, plus a
 * "shop" object whose "product_list" array holds each product's id, name and price as received.
 * Each nested class maps one nested JSON object, and each toString prints its fields in brackets.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * The star shop: same shape as the ticket shop, a shop object holding the product list.
 */
public class InAppStarShopApiResponse extends InAppApiResponse {

    /**
     * Stays null when the reply has no "shop" object, so getShop() can return null.
     */
    @Expose
    @SerializedName("shop")
    private Shop shop;

    public Shop getShop() {
        return shop;
    }

    public static class Shop {

        /**
         * Null, not an empty array, when "product_list" is absent; Arrays.toString then prints
         * "null" instead of throwing.
         */
        @Expose
        @SerializedName("product_list")
        private ProductList[] productList;

        public ProductList[] getProductList() {
            return productList;
        }

        @Override
        public String toString() {
            return "[product_list = " + Arrays.toString(productList) + "]";
        }
    }

    /**
     * name_display and price_display are display strings used as received.
     */
    public static class ProductList {

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("name_display")
        private String nameDisplay;

        @Expose
        @SerializedName("price_display")
        private String priceDisplay;

        public String getId() {
            return id;
        }

        public String getNameDisplay() {
            return nameDisplay;
        }

        public String getPriceDisplay() {
            return priceDisplay;
        }

        @Override
        public String toString() {
            return "[id = " + id + ", name_display = " + nameDisplay + ", price_display = " + priceDisplay + "]";
        }
    }
}
