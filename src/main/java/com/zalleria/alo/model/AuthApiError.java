package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed auth or sign-up call, for example {"error":"registered_email"}.
 */
public class AuthApiError {

    @Expose
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
