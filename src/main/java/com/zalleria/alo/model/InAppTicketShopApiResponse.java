/*
 * Maps a ticket shop reply onto nested Gson-bound objects. The response holds one Shop, and the
 * Shop holds an id and an array of ProductList entries. The inner classes expose only getters, so
 * their values come only from deserialization.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InAppTicketShopApiResponse extends InAppApiResponse {

    @Expose
    @SerializedName("shop")
    private Shop shop;

    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    public class Shop {

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("product_list")
        private ProductList[] productList;

        public String getId() {
            return id;
        }

        public ProductList[] getProductList() {
            return productList;
        }

    }

    /**
     * One instance describes one product. The display name and price arrive as ready text, star as
     * an int and days as a string.
     */
    public class ProductList {

        @Expose
        @SerializedName("type")
        private String type;

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("name_display")
        private String nameDisplay;

        @Expose
        @SerializedName("price_display")
        private String priceDisplay;

        @Expose
        @SerializedName("subject")
        private String subject;

        @Expose
        @SerializedName("star")
        private int star;

        @Expose
        @SerializedName("days")
        private String days;

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public String getNameDisplay() {
            return nameDisplay;
        }

        public String getPriceDisplay() {
            return priceDisplay;
        }

        public String getSubject() {
            return subject;
        }

        public int getStar() {
            return star;
        }

        public String getDays() {
            return days;
        }
    }


}
