// Stand-in for Google Play's in-app billing service (the store behind IInAppBillingService), used
// when no Play Store is installed, as on this machine. It answers unpaid: billing is supported, the
// app owns nothing, and getBuyIntent answers "user canceled" (response 1), so a purchase flow ends
// without a purchase and no stars are granted. Consuming a token it never sold fails ("item not
// owned", response 8).
//
// Only test code may call payNextPurchase: the next getBuyIntent then sells the item. Its buy
// intent starts the store's purchase screen, here an Intent that already carries what that screen
// returns to onActivityResult: RESPONSE_CODE 0, INAPP_PURCHASE_DATA (a purchase JSON with
// orderId, productId, purchaseState 0, developerPayload, purchaseToken) and INAPP_DATA_SIGNATURE
// (the given signature). A test hands that Intent back to the activity's onActivityResult. The item
// stays owned (listed by getPurchases, not sold again: "item already owned", 7) until its token is
// consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class LocalBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static LocalBillingService sInstance;
    private static String sNextPurchaseSignature;

    private final Context mContext;
    // purchase token -> {sku, purchase JSON, signature}, in order of purchase
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();

    private LocalBillingService(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LocalBillingService get(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBillingService(context);
        }
        return sInstance;
    }

    /** Test hook: the next purchase flow succeeds, its purchase data signed with signature. */
    public static synchronized void payNextPurchase(String signature) {
        sNextPurchaseSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        String signature;
        synchronized (LocalBillingService.class) {
            signature = sNextPurchaseSignature;
            sNextPurchaseSignature = null;
        }
        if (signature == null) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        synchronized (this) {
            for (String[] owned : mOwned.values()) {
                if (owned[0].equals(sku)) {
                    bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return bundle;
                }
            }
        }
        String token = UUID.randomUUID().toString();
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "GPA.local." + token.substring(0, 8))
                    .put("productId", sku)
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (this) {
            mOwned.put(token, new String[] {sku, json, signature});
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] owned : mOwned.values()) {
            skus.add(owned[0]);
            data.add(owned[1]);
            signatures.add(owned[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
