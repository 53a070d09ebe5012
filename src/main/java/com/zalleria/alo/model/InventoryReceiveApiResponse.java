/*
 * Gson model of the receive response: the success flag is inherited from ApiResponse, and result
 * is a nested object. The Expose annotations take effect only when the Gson instance excludes
 * fields without them.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Outcome of receiving an inbox entry. star_balance is boxed, so it is null when the server omits
 * it.
 */
public class InventoryReceiveApiResponse extends ApiResponse {

    @Expose
    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        // A null result prints as "null"; otherwise Result.toString supplies the text.
        return String.format("[success = %b, result = %s]", isSuccess(), result);
    }

    public static class Result {

        @Expose
        @SerializedName("star")
        private Integer star;

        @Expose
        @SerializedName("star_balance")
        private Integer star_balance;

        /**
         * Unboxing a null star into an int throws NullPointerException.
         */
        public Integer getStar() {
            return star;
        }

        public Integer getStar_balance() {
            return star_balance;
        }

        @Override
        public String toString() {
            return "[star = " + star + ", star_balance = " + star_balance + "]";
        }
    }
}
