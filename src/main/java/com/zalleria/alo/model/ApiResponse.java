package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base of the Gson responses that carry the server's "success" flag. An absent flag reads false.
 */
public class ApiResponse {

    @Expose
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "[success = " + success + "]";
    }
}
