package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One ticket the user owns. end is the expiry in epoch milliseconds, kept as text; callers parse it
 * with Long.parseLong.
 */
public class Ticket {

    @Expose
    @SerializedName("subject")
    private String subject;

    @Expose
    @SerializedName("end")
    private String end;

    public String getSubject() {
        return subject;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "[subject = " + subject + ", end = " + end + "]";
    }
}
