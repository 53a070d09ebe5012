/*
 * Adds the "shop_list" member to an in-app response as an untyped Object, so Gson fills it with
 * its generic map, list or primitive form.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InAppShopApiResponse extends InAppApiResponse {

    @Expose
    @SerializedName("shop_list")
    private Object shopList;

    public Object getShopList() {
        return shopList;
    }

    public void setShopList(Object shopList) {
        this.shopList = shopList;
    }

}
