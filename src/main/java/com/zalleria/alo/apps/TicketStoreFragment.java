/*
 * Shows the ticket shop inside the settings screen. When its view is built it reads the cached
 * shop response once and lists the products through a TicketAdapter. It also keeps the star
 * balance label matched to the stored "star_coin" value. The list gets its adapter only in the
 * parameter-request callback, which also hides the inherited loader. Tapping the star label or its
 * container, or the action of a failed-purchase popup, replaces this screen with the star store on
 * the back stack.
 */
package com.zalleria.alo.apps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalleria.alo.R;
import com.zalleria.alo.manager.AlertManager;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.InAppTicketShopApiResponse;
import com.zalleria.alo.model.ParamsApiResponse;
import com.zalleria.alo.ui.SettingsParamBasedFragment;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class TicketStoreFragment extends SettingsParamBasedFragment implements Prefs.OnPreferenceChangeListener{

    private ListView mTicketList;
    private TextView mStarCoin;

    private InAppTicketShopApiResponse mTicketShopInfo;

    public static TicketStoreFragment newInstance(){
        return new TicketStoreFragment();
    }

    /**
     * Builds the popup text in two passes. getMessageType picks a string by subject and day count
     * and fills it with 200 or 700, then the result is formatted again with the product's price
     * display. An unmatched subject or day count gives an empty message from both passes.
     */
    @Override
    public void purchaseTicketFail(final InAppTicketShopApiResponse.ProductList product){

        String errorString = String.format(getMessageType(product), product.getPriceDisplay());

        int starBalance = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);

        // The runnable passed last opens the star store when AlertManager runs it.
        AlertManager.showStarErrorMessage(getActivity(), starBalance, errorString, null, new Runnable() {
            @Override
            public void run() {
                onStarShopClick();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStated) {

        // Read once per view creation; the parameter callback below reuses this same snapshot
        // instead of reading it again.
        mTicketShopInfo = MediaContentManager.get().getTicketShopInfo();

        View view = inflater.inflate(R.layout.fragment_shop_ticket, container, false);

        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);
        mStarCoin = (TextView) view.findViewById(R.id.star_coin);
        mStarCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarShopClick();
            }
        });


        mTicketList = (ListView) view.findViewById(R.id.ticket_list);


        view.findViewById(R.id.mystar_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarShopClick();
            }
        });

        // The list is given an adapter only in the parameter callback below; until then this one
        // just fills the field.
        mTicketAdapter = new TicketAdapter(getContext(), R.layout.list_item_ticket, getListData(mTicketShopInfo));

        // mStarCoin is bound above, so updateStar can only run once onCreateView has reached this
        // point.
        updateStar();


        // If the service is already ready the loader is hidden at once; otherwise it is left as it
        // is until the callback below runs.
        if(ChatSoftService.get().isReady()){
            waitFormView(false);
        }

        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener() {
            @Override
            public void onParseParamsComplete(ParamsApiResponse pResponse) {
                // The callback can arrive after the fragment is detached, when getContext() would
                // be null, so it returns early.
                if (!isAdded()) return;
                mTicketAdapter = new TicketAdapter(getContext(), R.layout.list_item_ticket, getListData(mTicketShopInfo));

                mTicketList.setAdapter(mTicketAdapter);
                waitFormView(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause so the listener only runs while the fragment is
        // resumed.
        Prefs.getPrefs().registerOnPreferenceChangeListener(this);

        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.ticket)));
    }

    @Override
    public void onPause() {
        super.onPause();

        Prefs.getPrefs().unregisterOnPreferenceChangeListener(this);
    }

    @Override
    public void onPreferenceChanged(SharedPreferences preferences, String key) {
        // Any changed key refreshes the label, not only "star_coin".
        updateStar();
    }

    /**
     * Copies the product array into a new list in the same order; a null response yields null, and
     * a null shop or product array throws in the loop.
     */
    protected List<InAppTicketShopApiResponse.ProductList> getListData(InAppTicketShopApiResponse pResponse){
        if(pResponse == null) return null;

        List<InAppTicketShopApiResponse.ProductList> ticketList = new ArrayList<>();

        InAppTicketShopApiResponse.ProductList[] productList = pResponse.getShop().getProductList();

        for(InAppTicketShopApiResponse.ProductList product : productList){
            ticketList.add(product);
        }

        return ticketList;
    }

    private String getMessageType(InAppTicketShopApiResponse.ProductList product){
        // The subject must not be null, since a switch on a null String throws
        // NullPointerException. Days are only compared with "1" and "7": for example "age" with
        // "7" gives the age week string filled with 700, while "30" falls through to the empty
        // string.
        String type = product.getSubject();

        switch (type){
            case "gender" :
                if (product.getDays().equals("1")){
                    return String.format(getString(R.string.preference_genderdayticketenoughstar_popup), 200);
                }else if (product.getDays().equals("7")){
                    return String.format(getString(R.string.preference_genderweekticketenoughstar_popup) , 700) ;
                }
                break;

            case "region" :
                if(product.getDays().equals("1")){
                    return String.format(getString(R.string.preference_regiondayticketenoughstar_popup) ,200);
                }else if(product.getDays().equals("7")){
                    return String.format(getString(R.string.preference_regionweekticketenoughstar_popup) ,700);
                }
                break;

            case "age" :
                if(product.getDays().equals("1")){
                    return String.format(getString(R.string.preference_agedayticketenoughstar_popup) , 200);
                }else if(product.getDays().equals("7")){
                    return String.format(getString(R.string.preference_ageweekticketenoughstar_popup) ,700);
                }
                break;

            case "interest" :
                if(product.getDays().equals("1")){
                    return String.format(getString(R.string.preference_interestweekticketenoughstar_popup) ,200);
                }else if(product.getDays().equals("7")){
                    return String.format(getString(R.string.preference_interestweekticketenoughstar_popup) ,700);
                }
                break;
        }


        return "";
    }

    public void updateStar(){

        final int starBalance = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);

        mStarCoin.setText(Integer.toString(starBalance));

    }

    /**
     * Uses the fragment's own manager and the settings container, and adds a back stack entry so
     * Back returns to the ticket list.
     */
    public void onStarShopClick() {
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content_container, StarStoreFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }
}
