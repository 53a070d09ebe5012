/*
 * Drives an in-app purchase through two server round trips. The purchase module built in the
 * constructor asks for a product, so requestDevelopPayload fetches a developer payload and
 * launches the store purchase flow with it. When the store reports a purchase, the module passes
 * its data and signature to requestVerifyDevelopPayload. That method has the server verify the
 * purchase, stores the star balance from the reply under the "star_coin" preference, consumes the
 * returned purchases singly or as a batch, and then calls the listener's onFinished. Both requests
 * read the credential from the "app_login_credential" preference and deliver their replies on the
 * main thread.
 */
package com.zalleria.alo.ui.dispatcher;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalleria.alo.apps.StarStoreFragment;
import com.zalleria.alo.billing.IabHelper;
import com.zalleria.alo.billing.Purchase;
import com.zalleria.alo.inapp.InAppModule;
import com.zalleria.alo.inapp.SimpleProductIdGetter;
import com.zalleria.alo.inapp.SimplePurchaseTarget;
import com.zalleria.alo.model.InAppDeveloperPayloadApiResponse;
import com.zalleria.alo.network.InAppDeveloperPayloadApiCommand;
import com.zalleria.alo.network.InAppVerifyDeveloperPayloadApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InAppRootDispatcher extends InAppDispatcher implements StarStoreFragment.InAppListener {
    /**
     * Receives onFinished after each successful verification reply. It is used without a null
     * check, so setListener must be called before a verification reply can arrive.
     */
    private InAppListener mListener;

    /**
     * Called through StarStoreFragment.InAppListener; the id goes unchanged to the inherited start
     * method.
     */
    @Override
    public void performDeveloperPayload(String id) {
        start(id);
    }

    public InAppRootDispatcher(Activity activity) {
        super (activity);

        // mInAppModule is an inherited field; the builder wires the module's two callbacks to this
        // dispatcher's server requests.
        mInAppModule = new InAppModule.InAppModuleBuilder()
                .with(activity)
                .productIdGetter(new SimpleProductIdGetter() {
                    @Override
                    public void getProductId(IabHelper iabHelper, String productId, IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {
                        // When the module needs a product, the payload request runs first, and the
                        // purchase flow is launched only from its reply.
                        requestDevelopPayload(productId, iabHelper, onIabPurchaseFinishedListener);
                    }
                })
                .purchaseQueue(new SimplePurchaseTarget() {
                    @Override
                    public void processPurchase(IabHelper iabHelper, String content, String sign, IabHelper.OnConsumeFinishedListener onConsumeFinishedListener, IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener) {
                        // multi is fixed to false for every purchase the module reports. The reply
                        // is still handled by its number of entries, not by this flag.
                        requestVerifyDevelopPayload(false, content, sign, iabHelper, onConsumeFinishedListener, onConsumeMultiFinishedListener);
                    }
                })
                .build();
    }

    public void setListener(InAppListener listener) {
        mListener = listener;
    }

    /**
     * onFinished fires once consumeAsync has been called for the verified purchases, not once
     * their consume listeners report back.
     */
    public interface InAppListener {
        public void onFinished();
    }

    /**
     * Fetches the developer payload from the server for the given product and then
     * launches the purchase flow with it.
     *
     * @param productId product to purchase
     * @param iabHelper {@link IabHelper}
     * @param onIabPurchaseFinishedListener {@link IabHelper.OnIabPurchaseFinishedListener}
     */
    private void requestDevelopPayload(String productId, final IabHelper iabHelper, final IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {

        // execute builds and sends the request and hands the reply stream back through onApiCall,
        // where the subscription is made.
        new InAppDeveloperPayloadApiCommand()
                .productId(productId)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential",""))
                .event(new RestApiCommand.ApiCallEvent<InAppDeveloperPayloadApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends InAppDeveloperPayloadApiResponse> restApiCommand, Observable<InAppDeveloperPayloadApiResponse> observable) {
                        AppLog.i("[INAPP]", "<InAppDeveloperPayloadApiResponse> onApiCall(): api command type is " + restApiCommand.getClass().getCanonicalName());
                        // The request runs on the io scheduler and the reply arrives on the main
                        // thread, where launchPurchaseFlow is called with the inherited mActivity.
                        observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<InAppDeveloperPayloadApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unsubscribe();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed payload request is only logged: no purchase
                                        // flow is launched and the listener is not called.
                                        errorEvent("InAppDeveloperPayloadApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(InAppDeveloperPayloadApiResponse response) {
                                        AppLog.i("[INAPP]", "<InAppDeveloperPayloadApiResponse> onNext(): productId: " + response.getDeveloperPayload());
                                        // The product launched is the one in the server reply
                                        // rather than the productId argument. 1001 is the request
                                        // code handed to the purchase flow.
                                        iabHelper.launchPurchaseFlow(mActivity, response.getProductId(), 1001, onIabPurchaseFinishedListener, response.getDeveloperPayload());
                                    }
                                });
                    }
                }).execute();
    }


    /**
     * Sends the purchased item(s) to the server for verification, stores the returned
     * star balance and then consumes the item(s).
     *
     * @param multi multiplicity of purchased item(s)
     * @param content purchased item(s) content
     * @param sign purchased item(s) sign
     * @param iabHelper {@link IabHelper}
     * @param onConsumeFinishedListener {@link IabHelper.OnConsumeFinishedListener}
     * @param onConsumeMultiFinishedListener {@link IabHelper.OnConsumeMultiFinishedListener}
     */
    private void requestVerifyDevelopPayload(boolean multi, String content, String sign, final IabHelper iabHelper, final IabHelper.OnConsumeFinishedListener onConsumeFinishedListener, final IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener) {

        // The store's purchase data and signature are sent as received, and the reply is read
        // untyped as a JsonObject.
        new InAppVerifyDeveloperPayloadApiCommand()
                .multi(multi)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential",""))
                .purchaseData(content)
                .dataSignature(sign)
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> restApiCommand, Observable<JsonObject> observable) {
                        AppLog.i("[INAPP]", "<InAppDeveloperPayloadApiResponse> onApiCall(): api command type is " + restApiCommand.getClass().getCanonicalName());
                        observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                        unsubscribe();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed verification is only logged: nothing is
                                        // consumed, star_coin keeps its old value and onFinished
                                        // is not called.
                                        errorEvent("InAppDeveloperPayloadApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(JsonObject json) {
                                        JsonArray entries = json.getAsJsonArray("results"); //get the array and check size
                                        // The balance comes from the last entry of "results". With
                                        // entries reporting star 10 and then 25, 25 is stored.
                                        int star = entries.get (entries.size() - 1).getAsJsonObject().get("star").getAsInt();//to get the last array star balance
                                        AppLog.i("[INAPP]", "<InAppVerifyDeveloperPayloadApiResponse> onNext(): star: " + star);
                                        // The balance is saved before any purchase is consumed.
                                        AloApplicationPrefs.getPrefs().putInt ("star_coin", star);//save the balance received on verify

                                        if (entries != null) {
                                            // With more than one entry, each entry is rebuilt as
                                            // an "inapp" Purchase from its purchase_data and
                                            // data_signature. The number actually built then
                                            // decides between the batch consume and the single
                                            // consume.
                                            if (entries.size() > 1) {
                                                //in case of many items purchased
                                                ArrayList<Purchase> iabPurchaseList = new ArrayList<>();
                                                for (int i = 0; i < entries.size(); i++) {
                                                    Purchase purchase = null;
                                                    // A JSONException from the Purchase constructor
                                                    // drops only that entry; the loop goes on with the
                                                    // rest.
                                                    try {
                                                        purchase = new Purchase("inapp", entries.get(i).getAsJsonObject().get("purchase_data").getAsString(), entries.get(i).getAsJsonObject().get("data_signature").getAsString());
                                                        AppLog.i("[INAPP]", "<InAppVerifyDeveloperPayloadApiResponse> onNext(): purchase_data: "+ entries.get(i).getAsJsonObject().get("purchase_data").getAsString() );
                                                        AppLog.i("[INAPP]", "<InAppVerifyDeveloperPayloadApiResponse> onNext(): data_signature: "+entries.get(i).getAsJsonObject().get("data_signature").getAsString() );
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (purchase != null) {
                                                        iabPurchaseList.add(purchase);
                                                    }
                                                }
                                                // Example: with 3 entries of which one fails to
                                                // parse, 2 remain and go to the multi consume. With
                                                // 2 entries of which one fails, the remaining one
                                                // goes to the single consume. If none parse, nothing
                                                // is consumed.
                                                if (iabPurchaseList.size() > 1)
                                                {
                                                    iabHelper.consumeAsync(iabPurchaseList, onConsumeMultiFinishedListener);
                                                    AppLog.i("[INAPP]", "<InAppVerifyDeveloperPayloadApiResponse> consumeAsync iabPurchaseList");
                                                }
                                                else if (iabPurchaseList.size() == 1)
                                                {
                                                    iabHelper.consumeAsync(iabPurchaseList.get(0), onConsumeFinishedListener);
                                                    AppLog.i("[INAPP]", "<InAppVerifyDeveloperPayloadApiResponse> consumeAsync iabPurchaseList(0)");
                                                }
                                            } else if (entries.size() == 1) {
                                                //in case of one item purchased
                                                Purchase purchase;
                                                try {
                                                    purchase = new Purchase("inapp", entries.get(0).getAsJsonObject().get("purchase_data").getAsString(), entries.get(0).getAsJsonObject().get("data_signature").getAsString());
                                                    AppLog.i("[INAPP]", "<InAppVerifyDeveloperPayloadApiResponse> onNext(): purchase_data: "+ entries.get(0).getAsJsonObject().get("purchase_data").getAsString() );
                                                    AppLog.i("[INAPP]", "<InAppVerifyDeveloperPayloadApiResponse> onNext(): data_signature: "+ entries.get(0).getAsJsonObject().get("data_signature").getAsString() );
                                                    iabHelper.consumeAsync(purchase, onConsumeFinishedListener);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                        // Reached after every reply that gets this far, whether or
                                        // not any purchase was consumed.
                                        mListener.onFinished();
                                    }
                                });
                    }
                }).execute();

    }

    /**
     * Builds one log line from the caller's tag and the error. HTTP errors add their status code
     * and text, an IOException adds nothing beyond the tag, and any other error adds its toString.
     */
    protected void errorEvent(String fid, Throwable throwable) {
        String errorMessage = "<" + fid + "> onError()";
        if (throwable instanceof HttpException) {
            errorMessage += ": code " + ((HttpException) throwable).code() + " response : " + ((HttpException) throwable).toString();
        } else if (throwable instanceof IOException) {
        } else {
            errorMessage += ": code " + throwable.toString();
        }
        AppLog.i("[INAPP]", errorMessage);
    }
}
