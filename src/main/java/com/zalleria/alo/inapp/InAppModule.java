/*
 * Runs in-app billing for one Activity around an IabHelper. onCreate creates the helper and starts
 * its asynchronous setup. Once setup succeeds it queries owned purchases and passes each one's
 * JSON and signature to the SimplePurchaseTarget. start launches a new purchase, either through
 * the SimpleProductIdGetter or directly, and the purchase listener forwards successful purchases
 * to the same target together with both consume listeners. The host Activity must call onCreate
 * before start, and it must route its activity results into onActivityResult so the helper can
 * finish a purchase flow.
 */
package com.zalleria.alo.inapp;

import android.app.Activity;
import android.content.Intent;

import com.zalleria.alo.AloApplication;
import com.zalleria.alo.billing.IabHelper;
import com.zalleria.alo.billing.IabResult;
import com.zalleria.alo.billing.Inventory;
import com.zalleria.alo.billing.Purchase;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InAppModule {
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult hands a result to the helper only
	 * when it carries this same code.
	 */
	public static final int ACTION_BILLING = 1001;
	
	private Activity mActivity;
	private SimplePurchaseTarget mPurchaseTarget;
	private SimpleProductIdGetter mProductIDGetter;

	/**
	 * Private, so instances come only from InAppModuleBuilder.build; the values are stored as
	 * given, without null checks.
	 */
	private InAppModule(Activity activity, SimplePurchaseTarget purchaseTarget, SimpleProductIdGetter productIdGetter) {
		mActivity = activity;
		mPurchaseTarget = purchaseTarget;
		mProductIDGetter = productIdGetter;
	}
	
	public void onCreate() {
		AppLog.d("[INAPP]", "Starting billing.");
		// The helper is created here and not in the constructor, so mHelper stays null until
		// onCreate runs.
		mHelper = new IabHelper(mActivity, "");
		if (AloApplication.DEBUG) {
			mHelper.enableDebugLogging(true, "billing");
		} else {
			mHelper.enableDebugLogging(false);
		}
		
		AppLog.d("[INAPP]", "Starting billing startSetup.");
		// Setup finishes asynchronously, and the inventory query starts only after this listener
		// reports success; until then start returns without doing anything.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				AppLog.d("[INAPP]", "billing startSetup finished.");
				try {
					if (!result.isSuccess()) {
						AppLog.d("[INAPP]", "Problem setting up in-app billing: " + result);
						return;
					}
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
						return;
					
					AppLog.d("[INAPP]", "billing startSetup successful. Querying inventory.");
		            mHelper.queryInventoryAsync(false, mGotInventoryListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Returns silently until setup is done. With a product id getter, the purchase is delegated
	 * only when no asynchronous helper operation is running; without one, the flow is launched
	 * directly under ACTION_BILLING. Every exception is printed and none is rethrown.
	 */
	public void start(String prodId) {
		try {
			if (!mHelper.getSetupDone())
				return;
	        if (mProductIDGetter != null) {
	        	// When another asynchronous operation is in progress, this request ends without
	        	// launching a purchase.
	        	if (!mHelper.getAsyncInProgress()) {
	        		mProductIDGetter.getProductId(mHelper, prodId, mPurchaseFinishedListener);
	        	} else {
		        	String operation = mHelper.getAsyncOperation();
		        	if (operation != null && operation.length() > 0) {
			    		if (operation.equals("launchPurchaseFlow")) {
			    		} else if (operation.equals("queryInventory")) {
			    		} else if (operation.equals("consume")) {
			    		}
		        	}
	        	}
	        } else {
	        	try {
	        		mHelper.launchPurchaseFlow(mActivity, prodId, ACTION_BILLING, mPurchaseFinishedListener);
	        	} catch (NullPointerException e) {
	        		e.printStackTrace();
	    		} catch (IllegalStateException e) {
	    			e.printStackTrace();
	    			mHelper.handleActivityResult(ACTION_BILLING, Activity.RESULT_OK, null);
	    		}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by every listener below; each one checks it for null before acting.
	 */
	private IabHelper mHelper;
    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // After a successful query, every owned purchase goes to the target with both consume
        // listeners, so the target decides whether and how to consume it.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	AppLog.d("[INAPP]", "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            if (result.isFailure()) {
            	return;
            }
            
            // 전에 구매했지만 Unmanaged 상태로 남아 있는 것이 있는지 확인
            ArrayList<Purchase> purchaseList = (ArrayList<Purchase>)inventory.getAllPurchases();
            AppLog.i("[ALO]", "mGotInventoryListener purchaseList size : " + purchaseList.size());
            // An empty list only logs; the success message below is logged either way.
            if (purchaseList != null && purchaseList.size() > 0) {
                Iterator<Purchase> i = purchaseList.iterator();
                while (i.hasNext()) {
                    Purchase purchase = i.next();
                    AppLog.i("[ALO]", "mGotInventoryListener purchase.getOriginalJson() : " + purchase.getOriginalJson());
                    AppLog.i("[ALO]", "mGotInventoryListener purchase.getSignature() : " + purchase.getSignature());
                    // Purchases are handed over one at a time, so for N owned items
                    // processPurchase runs N times with the same helper and listeners.
                    mPurchaseTarget.processPurchase(mHelper, purchase.getOriginalJson(), purchase.getSignature(), mConsumeFinishedListener, mConsumeMultiFinishedListener);
                }
            } else {
            	AppLog.d("[INAPP]", "Query inventory not exist");
            }
            
        	AppLog.d("[INAPP]", "Query inventory was successful ");
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result returns before the target is called; a purchase is forwarded only when
        // the response code is 0.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	AppLog.d("[INAPP]", "Purchase finished: " + result + ", purchase: " + purchase);
            
        	// if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            
            if (result.isFailure()) {
            	return;
    	    }
            
            if (result.getResponse() == 0) {
            	AppLog.i("[ALO]", "mGotInventoryListener purchase.getOriginalJson() : " + purchase.getOriginalJson());
            	AppLog.i("[ALO]", "mGotInventoryListener purchase.getSignature() : " + purchase.getSignature());
            	mPurchaseTarget.processPurchase(mHelper, purchase.getOriginalJson(), purchase.getSignature(), mConsumeFinishedListener, mConsumeMultiFinishedListener);
            }
        	
        	AppLog.d("[INAPP]", "Purchase successful.");
        }
    };
    
    /**
     * The host Activity has to call this from its own onActivityResult; other request codes are
     * ignored, and nothing happens before onCreate because mHelper is still null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_BILLING) {
            if (mHelper == null) return;
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

	// Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
        new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome; a failed consumption also reaches the final log line.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	AppLog.d("[INAPP]", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
            	AppLog.d("[INAPP]", "Consumption successful. Provisioning.");
            }
            AppLog.d("[INAPP]", "End consumption flow.");
        }
    };
    
    // Called when consumption is complete
    private IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
        new IabHelper.OnConsumeMultiFinishedListener() {
        // The purchases and results lists are not read; the callback only logs.
        public void onConsumeMultiFinished(List<com.zalleria.alo.billing.Purchase> purchases, List<IabResult> results) {
        	AppLog.d("[INAPP]", "Consumption multi finished. Purchase");
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            
        	AppLog.d("[INAPP]", "End consumption flow.");
        }
    };

    /**
     * The setters can be called in any order or skipped, and build passes along whatever was set,
     * with null for any unset field.
     */
    public static class InAppModuleBuilder {
    	
    	private Activity mActivity;
    	private SimplePurchaseTarget mPurchaseTarget;
    	private SimpleProductIdGetter mProductIDGetter;
    	
		public InAppModuleBuilder with(Activity activity) {
			mActivity = activity;
			return this;
		}
		
		/**
		 * Stores the target that receives both purchases restored by the inventory query and
		 * purchases that have just finished.
		 */
		public InAppModuleBuilder purchaseQueue(SimplePurchaseTarget purchaseTarget) {
			mPurchaseTarget = purchaseTarget;
			return this;
		}
		
		/**
		 * Optional; when it is left null, start launches the purchase flow itself.
		 */
		public InAppModuleBuilder productIdGetter(SimpleProductIdGetter productIdGetter) {
			mProductIDGetter = productIdGetter;
			return this;
		}
		
		public InAppModule build() {
			return new InAppModule(mActivity, mPurchaseTarget, mProductIDGetter);
		}
	}
}
