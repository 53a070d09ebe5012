package com.zalleria.alo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its purchase data JSON (productId, purchaseToken, ...) and
 * the store's signature over that JSON. Both are kept as received; the app's server verifies them.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
