/*
 * Reuses the inventory response shape for a reply whose ticket array is named "ticket" instead of
 * "tickets". Star and inbox accessors delegate to the parent, while the ticket accessors are
 * overridden. Callers of getTickets() therefore see only the "ticket" array, and toString()
 * reports through the same getters.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Redeclares all three fields; star and inbox are bound and read through the parent, tickets through this class's own copy.
 */
public class InventoryInfoApiResponse extends InventoryApiResponse {

    /**
     * Gson skips transient fields by default. That also keeps it from rejecting the class for
     * declaring two JSON fields named "star".
     */
    @Expose
    @SerializedName("star")
    private transient int star;

    /**
     * Uses a key distinct from the parent's "tickets", so both fields can be filled, but
     * getTickets() returns only this one.
     */
    @Expose
    @SerializedName("ticket")
    private Ticket[] tickets;

    @Expose
    @SerializedName("inbox")
    private transient Inbox[] inbox;

    @Override
    public Inbox[] getInbox() {
        return super.getInbox();
    }

    @Override
    public void setInbox(Inbox[] inbox) {
        super.setInbox(inbox);
    }

    @Override
    public int getStar() {
        return super.getStar();
    }

    @Override
    public void setStar(int star) {
        super.setStar(star);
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
        return "[success = " + isSuccess() + ", star = " + getStar() + ", tickets = " + Arrays.toString(tickets)
                + ", inbox = " + Arrays.toString(getInbox()) + "]";
    }

}
