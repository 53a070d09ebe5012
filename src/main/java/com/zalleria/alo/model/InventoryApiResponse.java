/*
 * Binds an inventory reply beside the success flag inherited from ApiResponse. The star count
 * comes from "star", and the ticket and inbox arrays from "tickets" and "inbox". Absent arrays
 * stay null and an absent star stays 0. toString() prints null arrays as "null" rather than
 * failing.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class InventoryApiResponse extends ApiResponse {

    @Expose
    @SerializedName("star")
    private int star;

    @Expose
    @SerializedName("tickets")
    private Ticket[] tickets;

    @Expose
    @SerializedName("inbox")
    private Inbox[] inbox;

    public Inbox[] getInbox() {
        return inbox;
    }

    public void setInbox(Inbox[] inbox) {
        this.inbox = inbox;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public Ticket[] getTickets() {
        return tickets;
    }

    public void setTickets(Ticket[] tickets) {
        this.tickets = tickets;
    }

    @Override
    public String toString() {
        return "[success = " + isSuccess() + ", star = " + star + ", tickets = " + Arrays.toString(tickets)
                + ", inbox = " + Arrays.toString(inbox) + "]";
    }

}
