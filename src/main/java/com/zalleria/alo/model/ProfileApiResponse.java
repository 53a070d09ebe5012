/*
 * Gson binds the response's result object to user, which getUser returns.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileApiResponse extends ApiResponse {

    /**
     * Expose keeps this field when Gson is set to skip fields that lack it.
     */
    @Expose
    @SerializedName("result")
    private ProfileUser user;

    public ProfileUser getUser() {
        return user;
    }
};
