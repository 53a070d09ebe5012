/*
 * Carries a star count and an array of Result records, each read from the response. Every Result
 * holds purchase data, its signature and two boolean verification flags. Gson fills the fields by
 * their serialized names.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class InAppVerifyDeveloperPayloadApiResponse extends InAppApiResponse {

    @Expose
    @SerializedName("star")
    private int star;

    @Expose
    @SerializedName("result")
    private Result[] result;

    public Result[] getResult() {
        return result;
    }

    public void setResult(Result[] result) {
        this.result = result;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when no result array was present, so this does not throw
        // on a missing member. Each Result prints its raw purchase data and signature.
        return "[results = " + Arrays.toString(result) + ", star = " + star + "]";
    }

    public static class Result {

        @Expose
        @SerializedName("purchase_data")
        private String purchaseData;

        @Expose
        @SerializedName("data_signature")
        private String dataSignature;

        /**
         * Absent flags stay false, so a missing member reads as not verified.
         */
        @Expose
        @SerializedName("data_signature_verification")
        private boolean dataSignatureVerification;

        @Expose
        @SerializedName("developer_payload_verification")
        private boolean developerPayloadVerification;

        /**
         * A public no-arg constructor lets Result be created directly as well as by Gson. Both
         * flags are false until set.
         */
        public Result() {
        }

        public String getPurchaseData() {
            return purchaseData;
        }

        public String getDataSignature() {
            return dataSignature;
        }

        public void setPurchaseData(String purchaseData) {
            this.purchaseData = purchaseData;
        }

        public void setDataSignature(String dataSignature) {
            this.dataSignature = dataSignature;
        }

        public boolean isDataSignatureVerification() {
            return dataSignatureVerification;
        }

        public boolean isDeveloperPayloadVerification() {
            return developerPayloadVerification;
        }

        public void setDataSignatureVerification(boolean dataSignatureVerification) {
            this.dataSignatureVerification = dataSignatureVerification;
        }

        public void setDeveloperPayloadVerification(boolean developerPayloadVerification) {
            this.developerPayloadVerification = developerPayloadVerification;
        }

        @Override
        public String toString() {
            return String.format("[purchase_data = %s, data_signature = %s," +
                            " data_signature_verification = %s," +
                            " developer_payload_verification = %s]",
                    purchaseData, dataSignature, dataSignatureVerification, developerPayloadVerification);
        }
    }
}
