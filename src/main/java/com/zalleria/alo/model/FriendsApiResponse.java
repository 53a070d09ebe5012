/*
 * Gson model of a reply to a single friend action: success arrives as a string, not a boolean, and
 * result carries the do and fid values, which stay null when absent.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FriendsApiResponse {

    @Expose
    @SerializedName("result")
    private Result result;
    @Expose
    @SerializedName("success")
    private String success;

    public Result getResult() {
        return result;
    }

    public String getSuccess() {
        return success;
    }

    public class Result {
        @Expose
        @SerializedName("do")
        private String resultDo;
        @Expose
        @SerializedName("fid")
        private String resultFid;

        public String getDo() {
            return resultDo;
        }

        public String getFid() {
            return resultFid;
        }
    }
}
