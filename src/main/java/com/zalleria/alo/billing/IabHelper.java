/*
 * Wraps the in-app billing service's remote calls for managed items behind callbacks. startSetup
 * must finish first: it sets mSetupDone only after isBillingSupported answers OK, and
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync throw IllegalStateException until then.
 * Each of those operations claims the single mAsyncInProgress flag through flagStartAsync and
 * releases it with flagEndAsync, so starting a second one before the first has reported throws. A
 * purchase spans two calls: launchPurchaseFlow keeps the request code, listener and item type in
 * fields, and handleActivityResult reads them back when the store's activity returns. Response
 * codes arrive in bundles or intent extras and are turned into IabResult objects.
 */
package com.zalleria.alo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.LocalBillingService;
import com.zalleria.alo.util.AppLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Google Play in-app billing service (version 3) for managed ("inapp") items: set up
 * by binding the service, query owned purchases, launch a purchase flow whose result arrives in
 * handleActivityResult, and consume purchases. Query and consume run on a worker thread and report
 * on the main thread. One asynchronous operation runs at a time; getAsyncOperation names it
 * ("launchPurchaseFlow", "queryInventory" or "consume").
 */
public class IabHelper {
    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Positive codes are the store's own; getResponseDesc has text for every store code from 0
     * through 8.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // IabHelper's own error codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    /**
     * All of these lie below IABHELPER_ERROR_BASE, which is how getResponseDesc tells them apart
     * from store codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Keys of the store's bundles and result intents
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases puts this key in its bundle when more owned items remain; queryPurchases passes
     * its value back to fetch the next page.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Passed as the API version to every service call; setup fails when isBillingSupported answers
     * a non-OK code for it.
     */
    private static final int API_VERSION = 3;
    /**
     * The bind intent is limited to STORE_PACKAGE, so queryIntentServices in startSetup only finds
     * a service in that package.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Only logDebug obeys this switch; logError logs regardless.
     */
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Set only in onServiceConnected after a successful support check and never reset, so a helper
     * is set up at most once.
     */
    private boolean mSetupDone = false;
    /**
     * Written by flagStartAsync and flagEndAsync; the query and consume threads clear them from
     * their worker thread.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * The application context rather than the passed activity is kept, so the helper does not hold
     * the activity.
     */
    private final Context mContext;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Always ITEM_TYPE_INAPP; handleActivityResult passes it to the Purchase it builds.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Bound to the main looper, so query and consume listeners run on the main thread although the
     * work runs on a new Thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param ctx the activity the helper works for
     * @param base64PublicKey the store's public key, for checking purchase signatures on the
     *            device. The app passes none: its server checks every purchase's signature
     *            (POST /v1/order/playstore) before the purchase is consumed, so no check is made here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        logDebug("IAB helper created.");
    }

    /**
     * The tag set here also prefixes logError output.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Keeps the current tag, which defaults to "IabHelper".
     */
    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Argument order is purchase then result, the reverse of OnIabPurchaseFinishedListener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Receives the purchases list as given plus one result per purchase, in the same order.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Binds the billing service and checks that it supports version 3 for managed items. Without a
     * Play Store on the machine, the local store (LocalBillingService) answers instead.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Throws only after a successful setup; after a failed one mSetupDone is still false, so
        // startSetup can be called again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        // The connection callback runs the support check and is the only place the listener learns
        // the outcome.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is dropped; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // asInterface wraps the raw binder in the AIDL interface the later calls use.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    logDebug("Checking for in-app billing 3 support.");
                    // A non-OK answer reports the store's code unchanged (e.g. 3, billing
                    // unavailable) and returns without setting mSetupDone.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        if (listener != null) {
                            listener.onIabSetupFinished(new IabResult(response,
                                    "Error checking for billing v3 support."));
                        }
                        return;
                    }
                    logDebug("In-app billing version 3 supported for " + packageName);
                    // Set before the listener is called, so the listener can start an operation at
                    // once.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    if (listener != null) {
                        listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                                "RemoteException while setting up in-app billing."));
                    }
                    e.printStackTrace();
                    return;
                }
                // Reached only on success; both failure paths return before this.
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // Bind only when some service in the store package answers the bind action;
        // onServiceConnected then runs later, once the service is bound.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            logDebug("No billing service on this device; the local store answers.");
            // The callback is invoked directly with a null component name, so here the listener
            // runs before startSetup returns.
            mServiceConn.onServiceConnected(null, LocalBillingService.get(mContext));
        }
    }

    public boolean getSetupDone() {
        return mSetupDone;
    }

    public boolean getAsyncInProgress() {
        return mAsyncInProgress;
    }

    public String getAsyncOperation() {
        return mAsyncOperation;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Uses an empty developer payload.
        launchPurchaseFlow(act, sku, requestCode, listener, "");
    }

    /**
     * Asks the store for the buy intent of a managed item and starts it for a result under
     * requestCode. The result must be passed to handleActivityResult, which reports to listener.
     *
     * @param extraData the developer payload; the store returns it inside the purchase data
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The setup check throws before the async flag is taken, so a failed check leaves no
        // operation marked as running.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // Each early failure clears the async flag before calling the listener, so the
            // listener may start a new operation.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                result = new IabResult(response, "Unable to buy item");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before the intent starts so handleActivityResult can match the request code
            // and find the listener; the async flag stays set until that result arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_INAPP;
            // An empty fill-in intent and zero flags start the store's PendingIntent unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            flagEndAsync();
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            flagEndAsync();
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Takes the activity result of a purchase flow started by launchPurchaseFlow and reports the
     * purchase (or the failure) to that flow's listener. Returns false for other request codes.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        IabResult result;
        // Results under other request codes are left to the caller and do not touch the async
        // flag.
        if (requestCode != mRequestCode) return false;

        checkSetupDone("handleActivityResult");

        // end of async purchase operation that started on launchPurchaseFlow
        flagEndAsync();

        // The async flag is cleared before any listener call, so every branch below ends the
        // purchase operation.
        if (data == null) {
            logError("Null data in IAB activity result.");
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
            if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
            return true;
        }

        // A missing response code counts as OK, so success then rests on resultCode and the two
        // extras.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // By case: RESULT_OK with code 0 yields a purchase; RESULT_OK with e.g. code 7 reports 7
        // unchanged; RESULT_CANCELED gives -1005 whatever the code; any other result code gives
        // -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + dataSignature);

            // Success also needs both extras; either one missing reports -1008 with no purchase.
            if (purchaseData == null || dataSignature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
                return true;
            }

            Purchase purchase;
            try {
                // Parses productId and the token from the JSON; malformed JSON lands in the catch
                // below and reports -1002.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                e.printStackTrace();
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
                return true;
            }

            if (mPurchaseListener != null) {
                mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity finished, but the store's response was not OK.
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            if (mPurchaseListener != null) {
                result = new IabResult(responseCode, "Problem purchashing item.");
                mPurchaseListener.onIabPurchaseFinished(result, null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
        } else {
            logError("Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + getResponseDesc(responseCode));
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
        }
        // True means this helper took the result, whatever its outcome.
        return true;
    }

    /**
     * Queries the owned managed items on a worker thread and reports them on the main thread.
     *
     * @param querySkuDetails whether product details are wanted too; the app reads its products
     *            from its own server and always passes false, so only purchases are queried
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("queryInventory");
        // The service calls block, so they run on a new thread and the listener is posted to
        // mHandler.
        new Thread(new Runnable() {
            public void run() {
                // The inventory is handed to the listener even on failure, holding whatever pages
                // were added before the error.
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    int r = queryPurchases(inv);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(r, "Error refreshing inventory (querying owned items).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }

                // Cleared on the worker thread before the post, so another operation may already
                // start before the listener runs.
                flagEndAsync();

                final IabResult result_f = result;
                // Without a listener the query still runs and the flag is still cleared.
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Wraps the purchase in a one-element list so both overloads share consumeAsyncInternal.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases,
                                      final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener) {
        // Callers run checkSetupDone first, so an unset helper throws before the flag is taken.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // Purchases are consumed one at a time in list order; a failure becomes that
                // purchase's result instead of stopping the loop.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }

                flagEndAsync();
                if (singleListener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Only the single-purchase overload passes singleListener, and its
                            // list has exactly one element, so index 0 is that purchase and its
                            // result.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                    });
                }
                if (multiListener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    });
                }
            }
        }).start();
    }

    private IabResult consume(Purchase itemInfo) {
        // Checked before any service call: a purchase whose type is not "inapp" gets -1010 without
        // reaching the store.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        }
        String token = itemInfo.getToken();
        String sku = itemInfo.getSku();
        // Purchase reads the token with optString, so JSON with neither token nor purchaseToken
        // gives an empty string, which is reported here as -1007.
        if (token == null || token.equals("")) {
            logError("Can't consume " + sku + ". No token.");
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            // The service answers with a response code directly, not a bundle.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Error consuming consuming sku " + sku + ". " + getResponseDesc(response));
                return new IabResult(response, "Error consuming sku " + sku);
            }
            logDebug("Successfully consumed sku: " + sku);
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo);
        }
    }

    /** Adds the owned managed items to inv, following continuation tokens. Returns a response code. */
    private int queryPurchases(Inventory inv) throws JSONException, RemoteException {
        logDebug("Querying owned items, item type: " + ITEM_TYPE_INAPP);
        // Null on the first request asks for the first page.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            logDebug("Owned items response: " + String.valueOf(response));
            // A failing page returns its code at once; items from earlier pages stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            // All three lists are required; a bundle missing any of them reports -1002.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signature lists are read at the same index, so entry i of each belongs to
            // the same purchase.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i));
                logDebug("Sku is owned: " + purchase.getSku());
                // Inventory keys by sku, so a later purchase with the same sku replaces an earlier
                // one.
                inv.addPurchase(purchase);
            }

            // A missing or empty token ends the loop; otherwise the next request continues from
            // it.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            logDebug("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Description of a store or IabHelper response code, e.g. "1:User Canceled". */
    public static String getResponseDesc(int code) {
        // Store codes 0 through 8 index this array directly; e.g. code 3 gives "3:Billing
        // Unavailable".
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/"
                + "3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/"
                + "8:Item not owned").split("/");
        // Codes at or below -1000 are IabHelper's own; one not listed, e.g. -1003, gives
        // "-1003:Unknown IAB Helper Error".
        if (code <= IABHELPER_ERROR_BASE) {
            switch (code) {
                case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
                case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
                case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
                case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
                case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
                case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
                case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
                case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
                default: return String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        } else if (code < 0 || code >= iabMsgs.length) {
            return String.valueOf(code) + ":Unknown";
        } else {
            return iabMsgs[code];
        }
    }

    /**
     * Throws rather than reporting through a listener, so callers must check getSetupDone or wait
     * for the setup callback.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    // A missing response code means OK.
    private int getResponseCodeFromBundle(Bundle b) {
        // Read as Object because the code may arrive as Integer or Long; a Long is narrowed to
        // int.
        Object o = b.get(RESPONSE_CODE);
        if (o == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        } else {
            logError("Unexpected type for bundle response code.");
            logError(o.getClass().getName());
            // Any other type raises an unchecked exception, which propagates out of the calling
            // method.
            throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
        }
    }

    private int getResponseCodeFromIntent(Intent i) {
        // getExtras may be null, which is treated like a missing code.
        Object o = i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE);
        if (o == null) {
            logError("Intent with no response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        } else {
            logError("Unexpected type for intent response code.");
            logError(o.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
        }
    }

    private void flagStartAsync(String operation) {
        // Throws without changing mAsyncOperation, so getAsyncOperation still names the running
        // operation.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        // Clears unconditionally, even when no operation was running.
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        // Output goes through AppLog only when debug logging is on.
        if (mDebugLog) AppLog.d(mDebugTag, msg);
    }

    private void logError(String msg) {
        // Logs whatever the debug switch says.
        AppLog.e(mDebugTag, "In-app billing error: " + msg);
    }
}
