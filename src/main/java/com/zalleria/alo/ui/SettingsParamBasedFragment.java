/*
 * Abstract fragment base for a ticket shop screen: it lists products, asks the user to confirm a
 * purchase and sends the purchase request. Subclasses pick products by subject with getListData,
 * fill mTicketAdapter and set mLoader. Tapping a row opens a confirmation dialog, and its positive
 * button starts the loader and purchaseTicket. The request runs on the io scheduler and delivers
 * its result on the main thread through the one tracked subscription. On success the star count
 * and the ticket end time are stored and the list redraws; a failure reply goes to
 * purchaseTicketFail, and the loader stops in every outcome.
 */
package com.zalleria.alo.ui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.google.gson.JsonObject;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.InAppTicketShopApiResponse;
import com.zalleria.alo.network.InAppPurchaseTicketApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.PrefsImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class SettingsParamBasedFragment extends Fragment {

    /**
     * Request code set on the dialog and checked again in the positive-button callback, so only
     * this dialog's confirmation starts a purchase.
     */
    public static final int POPUP_REQUEST_CODE_PURCHASE_TICKET   = 101;
    /**
     * Subclasses must assign this before waitFormView runs, because it is read without a null
     * check.
     */
    protected AppCompatImageView mLoader;
    /**
     * The one purchase request being tracked; it is replaced on each new call and cancelled in
     * onDestroy.
     */
    private Subscription mSubscription;
    /**
     * Redrawn after a successful purchase so the new ticket end time appears in its row.
     */
    protected TicketAdapter mTicketAdapter;


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a pending purchase so its callbacks stop reaching this fragment's views after
        // destruction.
        if(mSubscription != null)
            mSubscription.unsubscribe();
    }

    /**
     * True shows the loader and starts its animation, false stops it and hides the view; if the
     * drawable is not Animatable, nothing changes, not even visibility.
     */
    public void waitFormView(boolean status) {
        Drawable animation = mLoader.getDrawable();

        if(animation instanceof Animatable) {
            Animatable animationWaitForm = (Animatable) animation;

            if (status) {
                mLoader.setVisibility(View.VISIBLE);
                animationWaitForm.start();
            } else {
                animationWaitForm.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when there is no response; otherwise returns a new list, in shop order, of the
     * products whose subject exactly equals the given one, which is empty when none match.
     */
    protected List<InAppTicketShopApiResponse.ProductList> getListData(InAppTicketShopApiResponse mInAppTicketShopApiResponse, String subject) {

        if(mInAppTicketShopApiResponse == null)
            return null;

        List<InAppTicketShopApiResponse.ProductList> listItems = new ArrayList<>();

        for( InAppTicketShopApiResponse.ProductList product : mInAppTicketShopApiResponse.getShop().getProductList()) {
            if( product.getSubject().equals(subject) )
                listItems.add(product);
        }

        return listItems;
    }

    protected void alertPurchaseTicket(final InAppTicketShopApiResponse.ProductList item) {

        // The format string receives the product's display name and display price, in that order.
        String message = String.format(getString(R.string.preference_ticket_popup), item.getNameDisplay(),item.getPriceDisplay());
        SimpleDialogFragment.SimpleDialogBuilder builder;

        builder = (SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_star)
                .setTitle(R.string.popup_notice)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_PURCHASE_TICKET);

        builder.setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        if (requestCode == POPUP_REQUEST_CODE_PURCHASE_TICKET) {
                            waitFormView(true);
                            // Passes the login credential stored in the app prefs together with
                            // the app credential string.
                            purchaseTicket(item, AloApplicationPrefs.getPrefs().getString("app_login_credential", ""), "YOUR_APP_CREDENTIAL");
                        }
                    }
                }
        ).show();
    }

    /**
     * Inner, non-static class so rows can open the fragment's purchase dialog and use its layout
     * inflater.
     */
    public class TicketAdapter extends ArrayAdapter<InAppTicketShopApiResponse.ProductList> {

        public TicketAdapter(Context context, int ViewResourceId, List<InAppTicketShopApiResponse.ProductList> items) {
            super(context, ViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final InAppTicketShopApiResponse.ProductList item = getItem(position);

            View v = convertView;
            // Inflates only when there is no recycled view; a recycled row gets its listener and
            // texts rebound below so old item data does not linger.
            if (v == null) {
                LayoutInflater vi;
                vi = getLayoutInflater(getArguments());
                v = vi.inflate(R.layout.list_item_ticket, parent, false);
            }

            // The listener is set on every bind so a click always uses this position's item, not
            // the one the recycled view last showed.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertPurchaseTicket(item);
                }
            });

            TextView endTime = (TextView) v.findViewById(R.id.item_end_time);
            Map<String, Long> ticketMap = MediaContentManager.get().getInventoryTicketInfo();

            // A subject key in the inventory map marks an owned ticket; INVISIBLE rather than GONE
            // keeps the row layout the same for unowned tickets.
            if(ticketMap.containsKey(item.getSubject())) {
                endTime.setVisibility(View.VISIBLE);
                // The stored value is epoch milliseconds; KK is the hour from 0 to 11 next to the
                // a marker, so 14:05 shows as the PM marker followed by 02:05.
                endTime.setText(new SimpleDateFormat("yyyy-MM-dd a KK:mm").format(ticketMap.get(item.getSubject())));
            } else {
                endTime.setVisibility(View.INVISIBLE);
            }

            TextView tt = (TextView) v.findViewById(R.id.item_id);
            tt.setText(item.getNameDisplay());

            tt = (TextView) v.findViewById(R.id.item_price);
            tt.setText(item.getPriceDisplay());

            return v;
        }
    }

    private void purchaseTicket(final InAppTicketShopApiResponse.ProductList item, String credential, String appCredential) {
        // Calling execute below hands the request observable to onApiCall, where the subscription
        // is made.
        InAppPurchaseTicketApiCommand command =  new
                InAppPurchaseTicketApiCommand()
                .productId(item.getId())
                .credential(credential)
                .appCredential(appCredential);

        command.event(new RestApiCommand.ApiCallEvent<JsonObject>() {
            @Override
            public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> observable) {
                AppLog.i("[ALOREST]", "<purchaseTicket> onApiCall(): Start.");

                // Drops any earlier purchase subscription so only the newest request is tracked.
                if (mSubscription != null) {
                    mSubscription.unsubscribe();
                    mSubscription = null;
                    AppLog.i("[ALOREST]", "<purchaseTicket> onApiCall(): unsubscribing.");
                }

                // The network work runs on the io scheduler, and the callbacks run on the main
                // thread because they touch views.
                mSubscription = observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<JsonObject>() {

                            @Override
                            public void onCompleted() {
                                AppLog.i("[ALOREST]", "<purchaseTicket> onCompleted().");
                                mSubscription.unsubscribe();
                            }

                            @Override
                            public void onError(Throwable error) {
                                AppLog.i("[ALOREST]", "<purchaseTicket> onError():" + error.toString());
                                // Only the loader is reset on an error; purchaseTicketFail is not
                                // called here.
                                waitFormView(false);
                            }

                            @Override
                            public void onNext(JsonObject json) {
                                boolean success = json.get("success").getAsBoolean();

                                if(success) {
                                    JsonObject ticket = json.get("ticket").getAsJsonObject();
                                    // Saves the returned star balance and records the ticket end
                                    // time under its subject, which getView then reads to show the
                                    // end time.
                                    PrefsImpl.getPrefs().putInt("star_coin", json.get("star").getAsInt());
                                    MediaContentManager.get().getInventoryTicketInfo().put(ticket.get("subject").getAsString(), ticket.get("end").getAsLong());
                                    mTicketAdapter.notifyDataSetChanged();
                                } else {
                                    purchaseTicketFail(item);
                                }

                                waitFormView(false);
                            }
                        });
            }
        }).execute();
    }


    /**
     * Called on the main thread when the server answers with success false.
     */
    public abstract void purchaseTicketFail(InAppTicketShopApiResponse.ProductList item);
}
