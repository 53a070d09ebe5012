/*
 * Backs the ready-chat screen. onCreate fires two independent server requests, one for the ticket
 * shop information and one for the user's inventory. Their replies go to the shared
 * MediaContentManager, and the star count goes to the "star_coin" preference. The two button
 * handlers open QuickInterestActivity, each with a different DISPLAY_TYPE extra. Both requests
 * read the credential from the "app_login_credential" preference and keep their subscriptions in
 * the inherited keyed store, so a repeated request cancels the pending one under the same key.
 */
package com.zalleria.alo.ui.dispatcher;

import android.content.Context;
import android.content.Intent;

import com.zalleria.alo.apps.QuickInterestActivity;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.InAppTicketShopApiResponse;
import com.zalleria.alo.model.InventoryApiResponse;
import com.zalleria.alo.model.InventoryInfoApiResponse;
import com.zalleria.alo.model.Ticket;
import com.zalleria.alo.network.InAppTicketShopApiCommand;
import com.zalleria.alo.network.InventoryApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.util.AppLog;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ReadyChatDispatcher extends RestApiBasedDispatcher {

    /**
     * Used only to start QuickInterestActivity.
     */
    private final Context mContext;

    public ReadyChatDispatcher(Context context) {
        mContext = context;
    }

    public void onCreate() {
        // The two requests are not ordered against each other; each reply is stored whenever it
        // arrives.
        requestTicketShopInfo();
        requestInventory(getPrefs().getString("app_login_credential", ""));
    }

    public void onGenderButtonClick(){
        Intent intent = new Intent(mContext, QuickInterestActivity.class);
        // The gender button sends DISP_GENDER and the interest button DISP_INTEREST.
        intent.putExtra(QuickInterestActivity.DISPLAY_TYPE, QuickInterestActivity.DISP_GENDER);
        mContext.startActivity(intent);
    }

    public void onInterestButtonClick(){
        Intent intent = new Intent(mContext, QuickInterestActivity.class);
        intent.putExtra(QuickInterestActivity.DISPLAY_TYPE, QuickInterestActivity.DISP_INTEREST);
        mContext.startActivity(intent);
    }

    private void requestTicketShopInfo() {
        new InAppTicketShopApiCommand()
                .credential(getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<InAppTicketShopApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends InAppTicketShopApiResponse> restApiCommand, Observable<InAppTicketShopApiResponse> observable) {
                        // The key is the command's class name, so calling again while a request is
                        // pending cancels the earlier one.
                        final String key = restApiCommand.getClass().getCanonicalName();
                        AppLog.i("[PARAMS]", "<ParamsApiResponse> onApiCall(): api command type is " + key);
                        Subscription oldSubscription = getMultipleSubscription().getSubscription(key);
                        if (oldSubscription != null) {
                            oldSubscription.unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");
                        }
                        Subscription newSubscription = observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<InAppTicketShopApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A failure is only logged, and MediaContentManager keeps
                                        // whatever ticket shop information it had before.
                                        errorEvent("ParamsApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(InAppTicketShopApiResponse response) {
                                        AppLog.i("[AUTH]", "<ParamsApiResponse> onNext()");
                                        // The whole reply is handed over as it is.
                                        MediaContentManager.get().setTicketShopInfo(response);
                                    }
                                });
                        getMultipleSubscription().add(key, newSubscription);
                    }
                }).execute();
    }

    /**
     * @param credential authentication string
     */
    private void requestInventory(final String credential) {
        new InventoryApiCommand()
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<InventoryApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends InventoryApiResponse> restApiCommand, Observable<InventoryApiResponse> observable) {
                        AppLog.i("[INAPP]", "<InventoryInfoApiResponse> onApiCall(): api command type is " + restApiCommand.getClass().getCanonicalName());
                        // The fixed key comes from the InventoryInfoApiResponse class name, so a
                        // second call replaces a pending one.
                        final String key = InventoryInfoApiResponse.class.getName();
                        Subscription oldSubscription = getMultipleSubscription().getSubscription(key);
                        if (oldSubscription != null) {
                            oldSubscription.unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");
                        }
                        Subscription newSubscription = observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<InventoryApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("InventoryInfoApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(InventoryApiResponse response) {
                                        AppLog.i("[INAPP]", "<InventoryInfoApiResponse> onNext(): receive: " + response.toString());
                                        // The star balance is saved before the tickets are read,
                                        // so it is kept even if ticket parsing later fails.
                                        getPrefs().putInt("star_coin", response.getStar());
                                        // map each ticket's subject to its end value
                                        final Ticket[] tickets = response.getTickets();
                                        final Map<String, Long> ticketInfos = new HashMap<>();
                                        // A repeated subject keeps the end of the later ticket,
                                        // because put overwrites. An end that is not a whole
                                        // number makes Long.parseLong throw NumberFormatException,
                                        // and the map is then never handed over.
                                        for (Ticket ticket :tickets) {
                                            ticketInfos.put(ticket.getSubject(), Long.parseLong(ticket.getEnd()));
                                        }
                                        // Hands the new map to MediaContentManager.
                                        MediaContentManager.get().setInventoryTicketInfo(ticketInfos);
                                    }
                                });
                        getMultipleSubscription().add(key, newSubscription);
                    }
                }).execute();
    }
}
