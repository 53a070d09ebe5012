package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Redeclares all three fields, and every override reads this class's own copy, never the parent's.
 */
public class InventoryInfoApiResponse extends InventoryApiResponse {

    @Expose
    @SerializedName("star")
    private int star;

    /**
     * Filled from the singular key "ticket", while the parent reads "tickets".
     */
    @Expose
    @SerializedName("ticket")
    private Ticket[] tickets;

    @Expose
    @SerializedName("inbox")
    private Inbox[] inbox;

    @Override
    public Inbox[] getInbox() {
        return inbox;
    }

    @Override
    public void setInbox(Inbox[] inbox) {
        this.inbox = inbox;
    }

    @Override
    public int getStar() {
        return star;
    }

    @Override
    public void setStar(int star) {
        this.star = star;
    }

    @Override
    public Ticket[] getTickets() {
        return tickets;
    }

    @Override
    public void setTickets(Ticket[] tickets) {
        this.tickets = tickets;
    }

    @Override
    public String toString() {
        return "[success = " + isSuccess() + ", star = " + star + ", tickets = " + Arrays.toString(tickets)
                + ", inbox = " + Arrays.toString(inbox) + "]";
    }

}
