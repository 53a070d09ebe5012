/*
 * Shows the star shop. When its view is created it fetches the product list over REST with the
 * saved login credential, fills the list, then fetches the inventory to store and show the user's
 * star balance. Tapping a product passes its id to an InAppListener taken from the host in
 * onAttach, with a two-second guard against repeated taps. Each Rx subscription is kept in a
 * MultipleSubscription keyed by a response class name, which replaces an earlier in-flight request
 * with the same key. All subscriptions are cancelled in onDestroy. A preference listener refreshes
 * the shown balance.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.ListFragment;

import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.common.MultipleSubscription;
import com.zalleria.alo.model.InAppStarShopApiResponse;
import com.zalleria.alo.model.InventoryApiResponse;
import com.zalleria.alo.model.InventoryInfoApiResponse;
import com.zalleria.alo.network.InAppStarShopApiCommand;
import com.zalleria.alo.network.InventoryApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.InAppEventHandler;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StarStoreFragment extends ListFragment implements Prefs.OnPreferenceChangeListener {

    private static final String LOG_TAG = "[INAPP]";
    private InAppListener mListener;
    private StarShopAdapter mAdapter;
    /**
     * Read in onCreateView and reused for the inventory request that follows the shop response.
     */
    private String LoginCredential;
    private TextView mStarCoin;
    private AppCompatImageView mLoader;
    /**
     * Holds at most one live subscription per key; a new request cancels and removes the old one
     * first.
     */
    private MultipleSubscription multipleSubscription = new MultipleSubscription();
    /**
     * Resolved once, when the fragment instance is constructed.
     */
    private Prefs prefs = SoftFactory.get().getApplicationPrefs();
    /**
     * Uptime in milliseconds of the last accepted list click; starting at 0 lets the first click
     * through.
     */
    private long mLastClickTime = 0;

    public static StarStoreFragment newInstance() {
        return new StarStoreFragment();
    }

    public interface InAppListener {
        void performDeveloperPayload(String productId);
    }

    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        updateStar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is an InAppEventHandler supplies its dispatcher; otherwise a host that
        // implements InAppListener is used itself; any other host leaves mListener null.
        try {
            if (context instanceof InAppEventHandler) {
                mListener = ((InAppEventHandler) context).getInAppDispatcher();
            } else if (context instanceof InAppListener) {
                mListener = (InAppListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement InAppListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title is posted again on every resume, so it is restored when returning
        // to this screen.
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.starshop)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy.
        AloApplicationPrefs.getPrefs().registerOnPreferenceChangeListener(this);
        LoginCredential = prefs.getString("app_login_credential", "");

        View v = inflater.inflate(R.layout.fragment_inapp, container, false);
        mLoader = (AppCompatImageView) v.findViewById(R.id.loader);

        // The shop request starts here; its callbacks arrive later on the main thread and use the
        // views and adapter.
        requestStarShopInfo(LoginCredential);
        mStarCoin = (TextView) v.findViewById(R.id.star_coin);
        // Shows the stored balance straight away, before the inventory response stores a newer
        // one.
        updateStar();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created only here, once the activity exists; setStarShopData writes to
        // it.
        mAdapter = new StarShopAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AloApplicationPrefs.getPrefs().unregisterOnPreferenceChangeListener(this);
        // Cancelling every subscription stops callbacks that would otherwise touch the views after
        // destruction.
        if(multipleSubscription != null) {
            multipleSubscription.unsubscribe();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        long clickTime = SystemClock.elapsedRealtime();
        // Example: a click at 10,000 ms is accepted; one at 11,500 is ignored because 1,500 is
        // under 2,000; one at 12,100 is accepted. Ignored clicks do not move mLastClickTime.
        if(clickTime - mLastClickTime < 2000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        InAppStarShopApiResponse.ProductList item = mAdapter.getItem(position);
        // Only the product id is passed on; what happens next is up to the listener.
        mListener.performDeveloperPayload(item.getId());
    }



    /**
     * Shows or hides the loader and starts or stops its animation. It does nothing unless the
     * loader's drawable is Animatable.
     */
    public void waitFormView(boolean show) {
        final Drawable drawable = mLoader.getDrawable();
        if(drawable instanceof Animatable) {
            Animatable animatable = (Animatable) drawable;
            if(show) {
                mLoader.setVisibility(View.VISIBLE);
                animatable.start();
            } else {
                animatable.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the list contents with the received products, then chains the inventory request, so
     * the balance is fetched only after the shop list arrives.
     */
    public void setStarShopData(InAppStarShopApiResponse response) {
        mAdapter.setData(Arrays.asList(response.getShop().getProductList()));
        requestInventory(LoginCredential);
    }


    /**
     * Shows the balance currently stored under star_coin, 0 if none.
     */
    public void updateStar() {
        int amount = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
        mStarCoin.setText(Integer.toString(amount));
    }

    /**
     * Shows the same stored balance as updateStar; it runs after the inventory response writes the
     * new value.
     */
    private void setButtonText() {
        int amount = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
        mStarCoin.setText(Integer.toString(amount));
    }

    /**
     * Called on completion: removes the finished subscription so a later request under the same
     * key finds nothing stale to cancel.
     */
    private void unSubscribeListener(String key_type) {
        AppLog.i("[AUTH]", "onCompleted()");
        Subscription mSubscription = multipleSubscription.getSubscription(key_type);
        if(mSubscription != null) {
            mSubscription.unsubscribe();
            multipleSubscription.remove(key_type);
        }
    }

    /**
     * HTTP errors log their status code and description; IOExceptions, such as network failures,
     * log only the key; any other error logs its toString.
     */
    protected void errorEvent(String key_type, Throwable e){
        String msg = "<" + key_type + "> onError()";

        if (e instanceof HttpException) {
            HttpException error = (HttpException) e;
            msg += ": code " + error.code() + " response : " + error.toString();
        } else if (!(e instanceof IOException)) {
            msg += ": code " + e.toString();
        }

        AppLog.i("[ALOREST]", msg);
    }

    /**
     * Shows the loader and builds the shop command with the credential. The command hands back an
     * observable through onApiCall, and this method subscribes to it.
     */
    private void requestStarShopInfo(final String credential) {
        waitFormView(true);
        new InAppStarShopApiCommand().credential(credential)
                .event(new RestApiCommand.ApiCallEvent<InAppStarShopApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends InAppStarShopApiResponse> command,
                                          Observable<InAppStarShopApiResponse> observable) {
                        AppLog.i(LOG_TAG, "<InAppStarShopApiResponse> onApiCall()"+": api command type is " +
                                command.getClass().getCanonicalName());

                        // Keyed by the response class name, so a second shop request cancels the
                        // first instead of both delivering results.
                        final String key = InAppStarShopApiResponse.class.getName();
                        Subscription subscription = multipleSubscription.getSubscription(key);
                        if (subscription != null) {
                            subscription.unsubscribe();
                            multipleSubscription.remove(key);
                            AppLog.i(LOG_TAG, "<"+key+"> onApiCall()" + ": unsubscribing.");
                        }
                        // The network call runs on the io scheduler, and results are observed on
                        // the main thread because the callbacks update views.
                        subscription = observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<InAppStarShopApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        // Completion does not hide the loader; onNext or onError
                                        // already did.
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // On failure the loader is hidden, the list is left
                                        // unchanged and the error is only logged.
                                        waitFormView(false);
                                        errorEvent("InAppStarShopApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(InAppStarShopApiResponse response) {
                                        waitFormView(false);
                                        AppLog.i(LOG_TAG, "<InAppStarShopApiResponse> onNext()" + ": List: "+ response.getShop().toString());
                                        setStarShopData(response);
                                    }
                                });

                        // Stored after subscribing so a later request with the same key or
                        // onDestroy can cancel it.
                        multipleSubscription.add(key, subscription);
                    }
                }).execute();
    }

    /**
     * Binds each product to list_item_starshop, showing its display name and display price.
     */
    public class StarShopAdapter extends ArrayAdapter<InAppStarShopApiResponse.ProductList> {
        private final LayoutInflater mInflater;

        public StarShopAdapter(Context context) {
            super(context, R.layout.list_item_starshop);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clears first, so a null list leaves the adapter empty.
         */
        public void setData(List<InAppStarShopApiResponse.ProductList> data) {
            clear();
            if (data!=null) {
                for (InAppStarShopApiResponse.ProductList appEntry : data) {
                    add(appEntry);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuse the recycled view if there is one
            View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.list_item_starshop, parent, false);

            // Set item name
            InAppStarShopApiResponse.ProductList e = getItem(position);
            // The ids are looked up in the view on each call, so recycled views get fresh text.
            TextView txv = (TextView) view.findViewById(R.id.item_id);
            txv.setText(e.getNameDisplay());

            // Set item price
            txv = (TextView) view.findViewById(R.id.item_price);
            txv.setText(e.getPriceDisplay());
            return view;
        }
    }

    /**
     * Same pattern as requestStarShopInfo, keyed by InventoryInfoApiResponse's class name, with
     * the loader shown until a result or an error arrives.
     */
    public void requestInventory(final String credential) {
        waitFormView(true);
        new InventoryApiCommand().credential(credential)
                .event(new RestApiCommand.ApiCallEvent<InventoryApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends InventoryApiResponse> command,
                                          Observable<InventoryApiResponse> observable) {
                        AppLog.i(LOG_TAG, "<InventoryInfoApiResponse> onApiCall()"+": api command type is " +
                                command.getClass().getCanonicalName());

                        final String key = InventoryInfoApiResponse.class.getName();
                        Subscription subscription = multipleSubscription.getSubscription(key);
                        if (subscription != null) {
                            subscription.unsubscribe();
                            multipleSubscription.remove(key);
                            AppLog.i(LOG_TAG, "<"+key+"> onApiCall()" + ": unsubscribing.");
                        }
                        subscription = observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<InventoryApiResponse>() {
                                    @Override
                                    public void onCompleted() {
                                        unSubscribeListener(key);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        waitFormView(false);
                                        errorEvent("InventoryInfoApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(InventoryApiResponse response) {
                                        AppLog.i(LOG_TAG, "<InventoryInfoApiResponse> onNext()" + ": receive: " + response.toString());
                                        waitFormView(false);
                                        // The returned star count is stored under star_coin, the
                                        // same key the balance displays in this file read.
                                        AloApplicationPrefs.getPrefs().putInt("star_coin", response.getStar());
                                        setButtonText();

                                    }
                                });

                        multipleSubscription.add(key, subscription);
                    }
                }).execute();
    }

}
