/*
 * Gson model for a response that carries the star count under the "star" key, next to the
 * inherited success flag.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's star balance. An absent "star" leaves 0.
 */
public class StarApiResponse extends ApiResponse {

    @Expose
    @SerializedName("star")
    private int star;

    public int getStar() {
        return star;
    }

    @Override
    public String toString() {
        return "[success = " + isSuccess() + ", star = " + star + "]";
    }
}
