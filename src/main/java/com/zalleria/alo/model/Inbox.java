package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One inbox entry waiting to be received: type is "gift_star" or "reward", tid names it for the
 * receive call. The star amount in object is text; callers decode it with Integer.decode.
 */
public class Inbox {

    @Expose
    @SerializedName("tid")
    private String tid;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("object")
    private InboxObject object;

    public String getTid() {
        return tid;
    }

    public String getType() {
        return type;
    }

    public InboxObject getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "[tid = " + tid + ", type = " + type + ", object = " + object + "]";
    }

    public static class InboxObject {

        @Expose
        @SerializedName("display_name")
        private String displayName;

        @Expose
        @SerializedName("star")
        private String star;

        public String getDisplayName() {
            return displayName;
        }

        public String getStar() {
            return star;
        }

        @Override
        public String toString() {
            return "[display_name = " + displayName + ", star = " + star + "]";
        }
    }
}
