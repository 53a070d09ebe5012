/*
 * Gson model for a response that lists the user's tickets under the "tickets" key, next to the
 * success flag inherited from ApiResponse.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * The user's tickets; null when "tickets" is absent.
 */
public class InventoryTicketApiResponse extends ApiResponse {

    @Expose
    @SerializedName("tickets")
    private Ticket[] tickets;

    public Ticket[] getTickets() {
        return tickets;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a missing array instead of throwing, so a response
        // without tickets can still be logged.
        return "[success = " + isSuccess() + ", tickets = " + Arrays.toString(tickets) + "]";
    }
}
