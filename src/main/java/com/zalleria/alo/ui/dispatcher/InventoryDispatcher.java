/*
 * Runs the inventory screen's server calls. requestInbox fetches the inbox, and alertGiftStar
 * shows its entries one dialog at a time; each confirmation claims that entry through
 * receiveGiftStar and then shows the next one. A claimed gift updates the "star_coin" preference
 * and posts a HistoryListEvent. requestProfileMe refreshes the current chat user and records when
 * that happened. Each request keeps its subscription in the inherited keyed store and cancels any
 * earlier subscription under the same key, so a repeated call replaces a pending one. The mOnce
 * flag makes onResume re-fetch the user's items only on resumes that follow a pause.
 */
package com.zalleria.alo.ui.dispatcher;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.Inbox;
import com.zalleria.alo.model.InventoryInboxApiResponse;
import com.zalleria.alo.model.InventoryInfoApiResponse;
import com.zalleria.alo.model.InventoryReceiveApiResponse;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.model.ProfileUser;
import com.zalleria.alo.network.InventoryInboxApiCommand;
import com.zalleria.alo.network.InventoryReceiveStarApiCommand;
import com.zalleria.alo.network.ProfileApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class InventoryDispatcher extends RestApiBasedDispatcher {

    /**
     * Supplies the support fragment manager that the gift dialogs are shown with.
     */
    private AppCompatActivity mActivity;
    /**
     * Ended in onDestroy; the requests below keep their subscriptions in the inherited keyed store
     * instead.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    private static final String SAVED_STATE_ONCE = "saved_state_once";
    /**
     * Tags the gift dialog so its button listener handles only that dialog's clicks.
     */
    private static final int POPUP_REQUEST_CODE_GITF_STAR = 101;

    /**
     * True from creation until the first onPause. While it is true, onResume does not fetch.
     */
    private boolean mOnce = false;

    public InventoryDispatcher(AppCompatActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start marks the coming first resume. A restored start takes the saved flag,
        // which defaults to true when absent.
        if (savedInstanceState == null)
            mOnce = true;
        else
            mOnce = savedInstanceState.getBoolean(SAVED_STATE_ONCE, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSubscriptions.unsubscribe();
    }

    public void onResume() {
        // Example: created and resumed, no fetch; paused, so the flag becomes false; resumed
        // again, so a fetch runs unless the loader has already started.
        if (!mOnce) {
            MediaContentManager manager = MediaContentManager.get();

            // Avoids starting a second item load while one is already running.
            if (!manager.isLoaderStarted()) {
                manager.fetchMyFxItems(Prefs.getPrefs().getString("app_login_credential", ""));
            }
        }
    }

    public void onPause() {
        mOnce = false;
    }

    /**
     * Stores the flag so that onCreate can restore it after recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SAVED_STATE_ONCE, mOnce);
    }

    /**
     * Shown in place of a gift sender whose display name is empty.
     */
    private static final String NOT_EXIST_DISPLAY_NAME = "No Name";

    /**
     * Fetches the inbox and shows its gift entries one after another.
     *
     * @param credential authentication string
     */
    public void requestInbox(final String credential) {

        new InventoryInboxApiCommand()
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<InventoryInboxApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends InventoryInboxApiResponse> restApiCommand, Observable<InventoryInboxApiResponse> observable) {
                        AppLog.i("[INAPP]", "<InventoryInfoApiResponse> onApiCall(): api command type is " + restApiCommand.getClass().getCanonicalName());
                        // With a fixed key, a second requestInbox made while the first is pending
                        // cancels the first.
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
                                .subscribe(new Subscriber<InventoryInboxApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("requestInbox", e);
                                    }

                                    @Override
                                    public void onNext(InventoryInboxApiResponse response) {
                                        AppLog.i("[INAPP]", "<InventoryInfoApiResponse> onNext(): receive: " + response.toString());
                                        // Copied into an ArrayList because alertGiftStar removes
                                        // entries, and the fixed-size list from Arrays.asList does
                                        // not allow removal.
                                        final ArrayList<Inbox> inboxes = new ArrayList<>(Arrays.asList(response.getInbox()));
                                        alertGiftStar (inboxes);
                                    }
                                });
                        getMultipleSubscription().add(key, newSubscription);
                    }
                }).execute();
    }

    private void alertGiftStar(final ArrayList<Inbox> inboxes) {
        // Ends the dialog chain: once the last entry has been removed, nothing more is shown.
        if (inboxes == null || inboxes.isEmpty())
            return;

        // Only this entry is shown; the rest wait until OK is pressed.
        final Inbox info = inboxes.get (0); //grab the first in the array
        String format = AndroidContext.instance().getApplication().getResources().getString(R.string.login_usergift_popup);
        String text = "";
        // A gift_star message fills the format with a sender name and a star count, while a reward
        // message passes only the star count. Any other type leaves the message empty.
        // Integer.decode turns the star string into a number, so "25" gives 25.
        if (info.getType().equals("gift_star")) {
            if (info.getObject().getDisplayName().isEmpty())
                text = String.format(format, NOT_EXIST_DISPLAY_NAME, Integer.decode(info.getObject().getStar()));
            else
                text = String.format(format, info.getObject().getDisplayName(), Integer.decode(info.getObject().getStar()));
        } else if (info.getType().equals("reward")) {
            text = String.format(format, Integer.decode(info.getObject().getStar()));
        }

        // The dialog cannot be cancelled and has only the OK button, so pressing OK is the only
        // way to reach the next entry.
        SimpleDialogFragment.SimpleDialogBuilder simpleBuilder = SimpleDialogFragment
                .createBuilder(mActivity, mActivity.getSupportFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_info)
                .setTitle(R.string.popup_notice)
                .setMessage(text)
                .setCancelable(false)
                .setNegativeButtonText(R.string.popup_ok)
                .setRequestCode(POPUP_REQUEST_CODE_GITF_STAR);

        simpleBuilder.setListener(new INegativeButtonDialogListener() {
            @Override
            public void onNegativeButtonClicked(int requestCode) {
                if (requestCode == POPUP_REQUEST_CODE_GITF_STAR) {
                    //must send to the server and retrieve the latest balance.
                    receiveGiftStar (AloApplicationPrefs.getPrefs().getString("app_login_credential", ""),
                            info.getTid(), info.getType());
                    //after receiving the gift, let's remove it from the array and call again recursively
                    inboxes.remove (info);
                    // With three entries, OK on the first claims it, removes it and shows the
                    // second, and so on until the list is empty. The claim request and the next
                    // dialog do not wait for each other.
                    alertGiftStar (inboxes);
                }
            }
        });

        simpleBuilder.show();
    }

    private void receiveGiftStar(String credential, final String tid, final String type) {
        new InventoryReceiveStarApiCommand()
                .credential(credential)
                .tid(tid)
                .type(type)
                .event(new RestApiCommand.ApiCallEvent<InventoryReceiveApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends InventoryReceiveApiResponse> restApiCommand, Observable<InventoryReceiveApiResponse> observable) {
                        AppLog.i("[INAPP]", "<InventoryReceiveApiResponse> onApiCall(): api command type is " + restApiCommand.getClass().getCanonicalName());
                        // Because the key includes tid, claims for different gifts run side by
                        // side, while a repeat claim for the same tid cancels the earlier one.
                        final String key = InventoryInfoApiResponse.class.getName() + tid;
                        Subscription oldSubscription = getMultipleSubscription().getSubscription(key);
                        if (oldSubscription != null) {
                            oldSubscription.unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");
                        }
                        Subscription newSubscription = observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<InventoryReceiveApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed claim is only logged; the stored balance stays
                                        // as it was, and the entry has already left the dialog
                                        // list.
                                        errorEvent("InventoryReceiveApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(InventoryReceiveApiResponse response) {
                                        // The balance returned by the server replaces the stored
                                        // star_coin.
                                        AloApplicationPrefs.getPrefs().putInt("star_coin", response.getResult().getStar_balance().intValue());
                                        // Posted on the shared RxEventFactory bus after the new
                                        // balance is saved.
                                        RxEventFactory.get().post(new HistoryListEvent());//send broadcast
                                    }
                                });
                        getMultipleSubscription().add(key, newSubscription);
                    }
                }).execute();
    }

    public void requestProfileMe(String credential) {
        new ProfileApiCommand()
                .fid("me")
                .credential(credential)
                .event(new RestApiCommand.ApiCallEvent<ProfileApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends ProfileApiResponse> restApiCommand, Observable<ProfileApiResponse> observable) {
                        // The key is the command's class name, so a repeated profile request
                        // cancels the pending one.
                        final String key = restApiCommand.getClass().getCanonicalName();
                        AppLog.i("[INAPP]", "<ProfileApiResponse> onApiCall(): api command type is " + key);
                        Subscription oldSubscription = getMultipleSubscription().getSubscription(key);
                        if (oldSubscription != null) {
                            oldSubscription.unsubscribe();
                            getMultipleSubscription().remove(key);
                            AppLog.i("[INAPP]", "<" + key + "> onApiCall(): unsubscribing.");
                        }
                        Subscription newSubscription = observable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<ProfileApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        errorEvent("ProfileApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(ProfileApiResponse response) {
                                        // The reply time is stored in milliseconds as a string,
                                        // before the null check, so it is recorded even when the
                                        // reply has no user.
                                        AloApplicationPrefs.getPrefs().putString("timestamp_profile_updated", String.valueOf(System.currentTimeMillis()));
                                        final ProfileUser user = response.getUser();
                                        if (user != null) {
                                            // The current chat user is updated in place from the
                                            // reply.
                                            ChatSoftService.get().getCurrentUser().update(user);
                                        }
                                    }
                                });
                        getMultipleSubscription().add(key, newSubscription);
                    }
                }).execute();
    }
}
