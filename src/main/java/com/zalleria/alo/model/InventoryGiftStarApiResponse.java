/*
 * Binds the reply to a star gift. The "result" object carries star, display_name, id and
 * star_balance beside the inherited success flag. Result accessors keep the underscore field
 * names.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InventoryGiftStarApiResponse extends ApiResponse {

    @Expose
    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    /**
     * Takes a Result and replaces result. The int star value is set through Result.setStar
     * instead.
     */
    public void setStar(Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // String.format renders a missing result as "null".
        return String.format("[success = %b, result = %s]", isSuccess(), result);
    }

    public class Result {

        @Expose
        @SerializedName("star")
        private int star;

        @Expose
        @SerializedName("display_name")
        private String display_name;

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("star_balance")
        private int star_balance;

        public int getStar() {
            return star;
        }

        public void setStar(int star) {
            this.star = star;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getStar_balance() {
            return star_balance;
        }

        public void setStar_balance(int star_balance) {
            this.star_balance = star_balance;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }

        @Override
        public String toString() {
            return "[id = " + id + "display_name = " + display_name + ", star = " + star + ", star_balance = "
                    + star_balance + "]";
        }
    }

}
