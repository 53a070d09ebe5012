/*
 * Binds only the "inbox" array beside the inherited success flag. An absent array stays null, and
 * toString() prints it as "null".
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class InventoryInboxApiResponse extends ApiResponse {

    @Expose
    @SerializedName("inbox")
    private Inbox[] inbox;

    public Inbox[] getInbox() {
        return inbox;
    }

    public void setInbox(Inbox[] inbox) {
        this.inbox = inbox;
    }

    @Override
    public String toString() {
        return String.format("[success = %b, inbox = %s]",
                isSuccess(), Arrays.toString(inbox));
    }

}
