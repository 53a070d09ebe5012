/*
 * Gson model of a targeted-call info response in three levels: the top holds cid and call_info,
 * call_info holds a callee, and the callee holds uid and display_name. Reaching the callee's name
 * takes getCallInfo().getCallee().getDisplayName(), and either link can be null when its key is
 * missing from the JSON. Each toString prints its nested object through that object's own
 * toString.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Info on a targeted call: its cid and, in call_info, who is being called.
 */
public class TargetChatInfoApiResponse extends ApiResponse {

    @Expose
    @SerializedName("cid")
    private String cid;

    @Expose
    @SerializedName("call_info")
    private CallInfo callInfo;

    public String getCid() {
        return cid;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    @Override
    public String toString() {
        // String concatenation turns a null callInfo into "null" rather than failing.
        return "[success = " + isSuccess() + ", cid = " + cid + ", call_info = " + callInfo + "]";
    }

    public static class CallInfo {

        @Expose
        @SerializedName("callee")
        private Callee callee;

        public Callee getCallee() {
            return callee;
        }

        @Override
        public String toString() {
            return "[callee = " + callee + "]";
        }
    }

    public static class Callee {

        @Expose
        @SerializedName("uid")
        private String uid;

        @Expose
        @SerializedName("display_name")
        private String displayName;

        public String getUid() {
            return uid;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return "[uid = " + uid + ", display_name = " + displayName + "]";
        }
    }
}
