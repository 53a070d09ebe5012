/*
 * Lets the user pick which gender to be matched with, stored as the matching_gender preference,
 * and shows the star coin balance and gender tickets. The view is built before the parameters
 * arrive. Once ChatSoftService delivers them, the callback fills the ticket list and creates one
 * radio button per gender key. Choosing any gender other than the first is refused, with a prompt
 * to open the star store, when the balance is below LIMIT_SETTING_STAR and the stored ticket time
 * counts as expired. The balance label is refreshed on every preference change while the fragment
 * is resumed.
 */
package com.zalleria.alo.apps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.zalleria.alo.R;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.InAppTicketShopApiResponse;
import com.zalleria.alo.model.ParamsApiResponse;
import com.zalleria.alo.ui.SettingsParamBasedFragment;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.Prefs;
import com.zalleria.alo.util.PrefsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 성별
 */
public class SettingGenderFragment extends SettingsParamBasedFragment implements Prefs.OnPreferenceChangeListener {

    /**
     * Key used to look up this screen's ticket time in the inventory map, and passed to
     * getListData when the ticket list is built.
     */
    private static final String SETTINGS_TYPE = "gender";
    public static final int POPUP_REQUEST_CODE_FAIL_PURCHASE_TICKET = 101;
    public static final int POPUP_REQUEST_CODE_LIMIT_CHECK = 102;
    private TextView mStarCoin;
    private RadioGroup mRadioGroup;
    private ListView mTicketsList;
    private InAppTicketShopApiResponse mTicketShopInfo;
    private Map<String, Long> mInventoryTicketInfo;
    /**
     * Minimum star coin balance that allows a non-first gender when the stored ticket time counts
     * as expired.
     */
    private static final int LIMIT_SETTING_STAR = 5;
    /**
     * Star price used for the one-day ticket message; the week message uses seven times this,
     * 1400.
     */
    private static final int GENDER_DAY_STAR = 200;

    public static SettingGenderFragment newInstance() {
        return new SettingGenderFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_interest_details, container, false);

        // Fetched once here. The radio listener reads this map later, and the parameters callback
        // builds the ticket list from the shop info.
        mInventoryTicketInfo = MediaContentManager.get().getInventoryTicketInfo();
        mTicketShopInfo = MediaContentManager.get().getTicketShopInfo();

        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);

        mRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        mStarCoin = (TextView) view.findViewById(R.id.star_coin);
        TextView ticketTitle = (TextView) view.findViewById(R.id.separator_2);
        ticketTitle.setText(R.string.ticket);
        mTicketsList = (ListView) view.findViewById(R.id.ticket_list);
        view.findViewById(R.id.mystar_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarShopClick();
            }
        });

        updateStar();

        // When the service is already ready the loader is hidden at once; otherwise it stays up
        // until the parameters callback below hides it.
        if (ChatSoftService.get().isReady()) {
            waitFormView(false);
        }

        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener() {
            @Override
            public void onParseParamsComplete(ParamsApiResponse paramsApiResponse) {
                // The callback may arrive after the fragment is detached, when getContext would
                // return null, so it returns without touching any views.
                if (!isAdded()) return;
                mTicketAdapter = new TicketAdapter(getContext(), R.layout.list_item_ticket, getListData(mTicketShopInfo, SETTINGS_TYPE));
                mTicketsList.setAdapter(mTicketAdapter);

                // Gender names come from the map's key set, so they are unique and each one's list
                // index is a distinct radio id.
                updateRadioGroup(new ArrayList<>(paramsApiResponse.getGenderMap().keySet()));

                waitFormView(false);
            }
        });

        return view;
    }

    @Override
    public void purchaseTicketFail(InAppTicketShopApiResponse.ProductList productlist) {
        String starMessage;
        // Builds the prompt from the product's day count: "1" formats the day resource with 200
        // stars, "7" formats the week resource with 1400, and any other value gives an empty
        // message.
        if (productlist.getDays().equals("1")){
            starMessage = String.format(getString(R.string.preference_genderdayticketenoughstar_popup),GENDER_DAY_STAR);
        } else if(productlist.getDays().equals("7")) {
            starMessage = String.format(getString(R.string.preference_genderweekticketenoughstar_popup),7*GENDER_DAY_STAR);
        } else {
            starMessage= "";
        }
        // A second formatting pass passes the display price to any format specifier still left in
        // the text.
        String msg = String.format(starMessage,productlist.getPriceDisplay());

        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(getContext(),getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.notice)
                .setMessage(msg)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_FAIL_PURCHASE_TICKET)
                .setCancelable(true);
        // Any positive click opens the star store in the target container; the request code is not
        // checked here.
        builder.setListener(new IPositiveButtonDialogListener() {
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so balance updates reach the label
        // only while the screen is in the foreground.
        PrefsImpl.getPrefs().registerOnPreferenceChangeListener(this);
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.gender)));
    }

    @Override
    public void onPause() {
        super.onPause();

        PrefsImpl.getPrefs().unregisterOnPreferenceChangeListener(this);
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateStar();
    }

    private void updateRadioGroup(final List<String> genders) {
        // With no stored choice the first gender becomes the default, so in that case the list
        // must not be empty.
        String selectedDefault = AloApplicationPrefs.getPrefs().getString("matching_gender", "");

        if(TextUtils.isEmpty(selectedDefault)){
            selectedDefault = genders.get(0);
        }

        for (String gender : genders) {
            RadioButton radioButton = (RadioButton) getLayoutInflater(getArguments())
                    .inflate(R.layout.list_item_common_radio_row, mRadioGroup, false);
            radioButton.setText(gender);

            // Using the list index as the view id lets checkedId map straight back through
            // genders.get(checkedId).
            radioButton.setId(genders.indexOf(gender));
            mRadioGroup.addView(radioButton);
        }

        // Checked before the listener is attached, so restoring the saved choice does not run the
        // star check. A saved value that is missing from the list gives -1, which leaves nothing
        // checked.
        mRadioGroup.check(genders.indexOf(selectedDefault));

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Zero means no ticket time is stored, and the check below counts that as expired.
                long inventoryTicketDatetime = 0L;
                if (!mInventoryTicketInfo.isEmpty() && mInventoryTicketInfo.containsKey(SETTINGS_TYPE)) {
                    inventoryTicketDatetime = (long) mInventoryTicketInfo.get(SETTINGS_TYPE);
                }
                int mStarcoin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
                // 현재 시점이 만료 일보다 이후인지 판단
                boolean isExpired = inventoryTicketDatetime > 0 ? SettingsFragment.isExpireDatetime(inventoryTicketDatetime) : true;
                // Example: with star_coin 3 and no ticket, choosing id 1 shows the prompt and
                // reverts to id 0; with star_coin 5 the choice is saved. Id 0 is never restricted.
                if (checkedId != 0 && mStarcoin < LIMIT_SETTING_STAR && isExpired) {
                    SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                            .useLightTheme()
                            .setIcon(R.drawable.ico_popheader_alert)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.enoughstar_popup)
                            .setCancelable(true)
                            .setRequestCode(POPUP_REQUEST_CODE_LIMIT_CHECK)
                            .setPositiveButtonText(R.string.popup_ok)
                            .setNegativeButtonText(R.string.popup_cancel)
                            .setListener(new IPositiveButtonDialogListener() {
                                @Override
                                public void onPositiveButtonClicked(int requestCode) {
                                    if (requestCode == POPUP_REQUEST_CODE_LIMIT_CHECK) {
                                        getFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                }
                            }).show();
                    // check(0) fires this listener again with id 0, which takes the else branch
                    // and stores the first gender; the explicit put below stores the same value.
                    group.check(0);
                    AloApplicationPrefs.getPrefs().putString("matching_gender", genders.get(0));
                } else {
                    String gender = genders.get(checkedId);
                    AloApplicationPrefs.getPrefs().putString("matching_gender", gender);
                }
            }
        });
    }

    public void updateStar()
    {
        // A missing balance shows as 0.
        int starCoin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
        mStarCoin.setText(Integer.toString(starCoin));
    }

    public void onStarShopClick()
    {
        // Replaces the settings content container, whereas both star store prompts replace
        // target_fragment_container.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_content_container, StarStoreFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }
}
