/*
 * Receives a purchase's JSON and signature, plus listeners that report the consumption results.
 */
package com.zalleria.alo.inapp;

import com.zalleria.alo.billing.IabHelper;

public interface SimplePurchaseTarget {

	public void processPurchase(IabHelper helper, String originalJson, String signature, IabHelper.OnConsumeFinishedListener consumeFinishedListener, IabHelper.OnConsumeMultiFinishedListener consumeMultiFinishedListener);
}
