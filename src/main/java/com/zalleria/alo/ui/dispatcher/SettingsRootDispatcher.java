/*
 * Drives the settings root screen's network work. On create it fires three independent requests
 * (URL call code, own profile, inventory inbox), each subscribed on the io scheduler with results
 * delivered on the Android main thread. Each subscription is registered under a key derived from
 * the command class, so completion can remove it and onDestroy can cancel it. Inbox results feed a
 * chain of modal dialogs, one per pending gift or reward. Confirming a dialog calls the receive
 * endpoint for that item, which updates the stored star balance and passes the response to
 * onApiCallResult. Photo upload callbacks become posted UI events.
 */
package com.zalleria.alo.ui.dispatcher;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.InAppTicketShopApiResponse;
import com.zalleria.alo.model.Inbox;
import com.zalleria.alo.model.InventoryInboxApiResponse;
import com.zalleria.alo.model.InventoryInfoApiResponse;
import com.zalleria.alo.model.InventoryReceiveApiResponse;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.model.ProfileUser;
import com.zalleria.alo.model.Ticket;
import com.zalleria.alo.network.InventoryInboxApiCommand;
import com.zalleria.alo.network.InventoryReceiveStarApiCommand;
import com.zalleria.alo.network.ProfileApiCommand;
import com.zalleria.alo.network.UrlCallApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.event.ActionBarUpdateEvent;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.ProfileUpdateEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsRootDispatcher extends ImageTaskDispatcher {
    /**
     * Must equal the request code set on the gift dialog builder, because the dialog listener acts
     * only when the two match.
     */
    public static final int POPUP_REQUEST_CODE_GIFT_STAR = 101;

    public SettingsRootDispatcher(FragmentActivity context) {
        super.setContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The inherited onCreate runs first, so the login credential is loaded before the requests
        // below read it through getLoginCredential().
        super.onCreate(savedInstanceState);
        // The three requests run concurrently with no ordering between them, and each applies its
        // result on the main thread when it arrives.
        requestUrlCallCode(AloApplicationPrefs.getPrefs().getString("si_token", ""));
        requestProfileMe(getLoginCredential());
        requestInbox(getLoginCredential());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each upload stage posts a ProfileUpdateEvent with its own code (2 start, -1 fail, 1
     * finished), so listeners can tell the stages apart.
     */
    @Override
    protected void onPhotoUploadStart() {
        RxEventFactory.get().post(new ProfileUpdateEvent(2));
    }

    @Override
    protected void onPhotoUploadFail() {
        RxEventFactory.get().post(new ProfileUpdateEvent(-1));
    }

    @Override
    protected void onPhotoUploadFinished() {
        RxEventFactory.get().post(new ProfileUpdateEvent(1));
        // Finishing also posts an ActionBarUpdateEvent, after the profile event.
        RxEventFactory.get().post(new ActionBarUpdateEvent());
    }


    @Override
    protected void onApiCallResult(Object object) {
        // Only these two response types are acted on. An object that is an instance of neither
        // falls through with no effect.
        if (object instanceof InventoryInfoApiResponse) {
            InventoryInfoApiResponse api = (InventoryInfoApiResponse) object;
            getPrefs().putInt("star_coin", api.getStar());
            Ticket[] ticketsParsing = api.getTickets();
            // Maps each ticket subject to its end value parsed as a long. A repeated subject keeps
            // the last ticket's value, an empty ticket array gives an empty map, and a non-numeric
            // end throws NumberFormatException.
            Map<String, Long> map = new HashMap<>();
            for (Ticket ticket : ticketsParsing) {
                map.put(ticket.getSubject(), Long.parseLong(ticket.getEnd()));
            }
            MediaContentManager.get().setInventoryTicketInfo(map);
        } else if (object instanceof InAppTicketShopApiResponse) {
            MediaContentManager.get().setTicketShopInfo((InAppTicketShopApiResponse) object);
        }

    }

    public void requestProfileMe(String credential) {
        new ProfileApiCommand().fid("me").credential(credential).event(new RestApiCommand.ApiCallEvent<ProfileApiResponse>() {
            @Override
            public void onApiCall(RestApiCommand<? extends ProfileApiResponse> api, Observable<ProfileApiResponse> observable) {

                // The key is the command's canonical class name, so a second profile request
                // issued before the first completes uses the same key.
                final String key = api.getClass().getCanonicalName();
                AppLog.i("[INAPP]", "<ProfileApiResponse> onApiCall(): api command type is " + key);
                // subscribeOn moves the call to the io scheduler and observeOn delivers the
                // callbacks on the main thread, where prefs and the current user are updated.
                Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ProfileApiResponse>() {

                    @Override
                    public void onCompleted() {
                        unSubscribeListener(key);
                    }

                    @Override
                    public void onError(Throwable e) {
                        errorEvent("ProfileApiResponse", e);
                    }

                    @Override
                    public void onNext(ProfileApiResponse profileApiResponse) {
                        // Records the refresh time as System.currentTimeMillis() in decimal text.
                        // It is written even when the response carries no user, in which case the
                        // current user is left untouched.
                        getPrefs().putString("timestamp_profile_updated", String.valueOf(System.currentTimeMillis()));
                        ProfileUser profileUser = profileApiResponse.getUser();
                        if (profileUser != null) {
                            ChatSoftService.get().getCurrentUser().update(profileUser);
                        }
                    }
                });
                getMultipleSubscription().add(key, subscription);
            }
        }).execute();
    }

    private void requestUrlCallCode(String siToken) {
        new UrlCallApiCommand().accessUserToken(siToken).event(new RestApiCommand.ApiCallEvent<JsonObject>() {
            @Override
            public void onApiCall(RestApiCommand<? extends JsonObject> api, Observable<JsonObject> observable) {

                final String key = api.getClass().getCanonicalName();
                AppLog.i("[INAPP]", "<UrlCallCodeApiResponse> onApiCall(): api command type is " + key);
                Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonObject>() {

                    @Override
                    public void onCompleted() {
                        unSubscribeListener(key);
                    }

                    @Override
                    public void onError(Throwable e) {
                        errorEvent("UrlCallCodeApiResponse", e);
                    }

                    @Override
                    public void onNext(JsonObject responseData) {
                        // Saves the response's "code" member as a string under
                        // user_info_url_call_number, in the same application prefs the token was
                        // read from.
                        AloApplicationPrefs.getPrefs().putString("user_info_url_call_number", responseData.get("code").getAsString());
                    }
                });
                getMultipleSubscription().add(key, subscription);
            }
        }).execute();
    }

    /**
     * Called only from the gift dialog. tid and type come from the confirmed inbox item and are
     * captured by the inner subscriber.
     */
    private void receiveGiftStar(String credential, final String tid, final String type) {
        new InventoryReceiveStarApiCommand().credential(credential).tid(tid).type(type).event(new RestApiCommand.ApiCallEvent<InventoryReceiveApiResponse>() {
            @Override
            public void onApiCall(RestApiCommand<? extends InventoryReceiveApiResponse> api,
                                  Observable<InventoryReceiveApiResponse> observable) {

                // With a tid of "42", the registry key becomes the canonical name followed by 42.
                final String canonicalName = api.getClass().getCanonicalName();
                AppLog.i("[INAPP]", "<InventoryReceiveApiResponse> onApiCall(): api command type is " + canonicalName);
                // One subscription per ticket, so concurrent receives don't replace each other
                final String key = canonicalName + tid;
                Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<InventoryReceiveApiResponse>() {

                    @Override
                    public void onCompleted() {
                        unSubscribeListener(key);
                    }

                    @Override
                    public void onError(Throwable e) {
                        errorEvent("InventoryReceiveApiResponse", e);
                    }

                    @Override
                    public void onNext(InventoryReceiveApiResponse responseData) {
                        // Overwrites the cached star_coin with the server's balance, converted to
                        // int, before the history list is told to refresh and the response goes to
                        // onApiCallResult.
                        getPrefs().putInt("star_coin", responseData.getResult().getStar_balance().intValue());
                        RxEventFactory.get().post(new HistoryListEvent());
                        onApiCallResult(responseData);
                    }
                });
                getMultipleSubscription().add(key, subscription);
            }
        }).execute();


    }


    public void requestInbox(String credential) {
        new InventoryInboxApiCommand().credential(credential).event(new RestApiCommand.ApiCallEvent<InventoryInboxApiResponse>() {

            @Override
            public void onApiCall(RestApiCommand<? extends InventoryInboxApiResponse> api,
                                  Observable<InventoryInboxApiResponse> observable) {
                final String key = api.getClass().getCanonicalName();
                AppLog.i("[INAPP]", "<InventoryInfoApiResponse> onApiCall(): api command type is " + key);
                Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<InventoryInboxApiResponse>() {
                    @Override
                    public void onCompleted() {
                        unSubscribeListener(key);
                    }

                    @Override
                    public void onError(Throwable e) {
                        errorEvent("requestInbox", e);
                    }

                    @Override
                    public void onNext(InventoryInboxApiResponse invenory) {
                        AppLog.i("[INAPP]", "<InventoryInfoApiResponse> onNext(): receive: " + invenory.toString());
                        // Copies the inbox array into a mutable ArrayList because alertGiftStar
                        // removes each item once it is confirmed. The fixed-size list from
                        // Arrays.asList would throw on remove.
                        ArrayList<Inbox> inboxList = new ArrayList<Inbox>(Arrays.asList(invenory.getInbox()));
                        // The dialog chain is started before onApiCallResult handles the same
                        // response.
                        alertGiftStar(inboxList);
                        onApiCallResult(invenory);
                    }
                });
                getMultipleSubscription().add(key, subscription);
            }
        }).execute();
    }

    /**
     * Shows a dialog for the head of the list and recurses after each confirmation, so pending
     * items appear one at a time in array order. A null or empty list ends the chain. The same
     * list object is passed along and shrinks by one per confirmed dialog.
     */
    private void alertGiftStar(final ArrayList<Inbox> inboxList) {
        if (inboxList == null || inboxList.isEmpty()) {
            return;
        }
        final Inbox inbox = inboxList.get(0);
        String text = AndroidContext.instance().getApplication().getResources().getString(R.string.login_usergift_popup);
        String format = "";
        // For gift_star, the format gets the sender name ("No Name" when empty) and the star
        // count. For reward it gets only the star count, and any other type leaves the message
        // empty. Integer.decode parses the star string, so a non-numeric value throws
        // NumberFormatException.
        if (inbox.getType().equals("gift_star")) {
            if (inbox.getObject().getDisplayName().isEmpty()) {
                format = String.format(text, "No Name", Integer.decode(inbox.getObject().getStar()));
            } else {
                format = String.format(text, inbox.getObject().getDisplayName(), Integer.decode(inbox.getObject().getStar()));
            }
        } else if (inbox.getType().equals("reward")) {
            format = String.format(text, Integer.decode(inbox.getObject().getStar()));
        }

        // Not cancelable, so the dialog can only be left through its OK button, which drives the
        // listener below.
        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(mActivity, mActivity.getSupportFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(format)
                .setCancelable(false)
                .setNegativeButtonText(R.string.popup_ok);
        // 101 equals POPUP_REQUEST_CODE_GIFT_STAR, which the listener checks before acting.
        builder.setRequestCode(101);

        // Each confirmed gift is received, then the next pending one is shown
        SimpleDialogFragment.SimpleDialogBuilder instance = builder.setListener(new INegativeButtonDialogListener() {
            @Override
            public void onNegativeButtonClicked(int requestCode) {
                // The credential is read from application prefs at click time, not taken from the
                // value loaded in onCreate. The receive call is started, the item removed, and the
                // next dialog shown without waiting for the receive result.
                if (requestCode == POPUP_REQUEST_CODE_GIFT_STAR) {
                    receiveGiftStar(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""), inbox.getTid(), inbox.getType());
                    inboxList.remove(inbox);
                    alertGiftStar(inboxList);
                }
            }
        });
        // Returns before the user responds; the rest of the chain continues from the button
        // listener.
        instance.show();

    }
}
