/*
 * Hook that lets callers start a purchase with the given helper and listener.
 */
package com.zalleria.alo.inapp;

import com.zalleria.alo.billing.IabHelper;

public interface SimpleProductIdGetter {

	public void getProductId(IabHelper helper, String prodId, IabHelper.OnIabPurchaseFinishedListener finishedListener);
}
