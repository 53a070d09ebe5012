package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to rejecting a targeted call; cid names the rejected call.
 */
public class TargetChatRejectApiResponse extends ApiResponse {

    @Expose
    @SerializedName("cid")
    private String cid;

    public String getCid() {
        return cid;
    }

    @Override
    public String toString() {
        return "[success = " + isSuccess() + ", cid = " + cid + "]";
    }
}
