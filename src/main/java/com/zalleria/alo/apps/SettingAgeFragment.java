/*
 * Shows the age matching setting: a radio list of age choices, the user's star balance and a list
 * of tickets for this setting type. The view reads ticket inventory and shop data from the media
 * content manager, then asks the chat service for parameters and builds the radio buttons and
 * ticket adapter when they arrive. Choosing any option but the first needs at least five stars or
 * an unexpired age ticket; otherwise a dialog offers the star store and the choice reverts to the
 * first option. The chosen age string is stored under "matching_age", and the star label is
 * refreshed from preference changes while the fragment is resumed.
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

public class SettingAgeFragment extends SettingsParamBasedFragment implements Prefs.OnPreferenceChangeListener {

    private static final String SETTINGS_TYPE               = "age";
    public static final int POPUP_REQUEST_CODE_FAIL_PURCHASE_TICKET = 101;
    public static final int POPUP_REQUEST_CODE_LIMIT_CHECK          = 102;
    /**
     * Minimum star balance that lets a user pick a non-default age option without a valid ticket.
     */
    private static final int LIMIT_SETTING_STAR                     = 5;

    private ListView mTicketList;
    private TextView mStarCoin;
    private RadioGroup mRadioGroup;

    /**
     * Read in onCreateView. The inventory map, keyed by setting type, supplies the ticket end time
     * that the radio listener checks.
     */
    private Map<String, Long> mInventoryTicketInfo;
    private InAppTicketShopApiResponse mTicketShopInfo;		// 이용권정보.

    /**
     * 구매실패 액션 콜백
     */
    @Override
    public void purchaseTicketFail(final InAppTicketShopApiResponse.ProductList productList) {
        String errMsg = "";
        String errMsgTag = "";
        // A one-day product picks the daily message filled with 200, and a seven-day product picks
        // the weekly message filled with 700. Any other day count leaves errMsg empty, so the
        // dialog body comes out empty.
        if (productList.getDays().equals("1")) {
            errMsgTag = getString(R.string.preference_agedayticketenoughstar_popup);
            errMsg = String.format(errMsgTag, 200);
        } else  if (productList.getDays().equals("7")) {
            errMsgTag = getString(R.string.preference_ageweekticketenoughstar_popup);
            errMsg = String.format(errMsgTag, 700);
        }
        String fullMsg = "";
        fullMsg = String.format(errMsg,productList.getPriceDisplay());
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.notice)
                .setMessage(fullMsg)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setCancelable(true)
                .setRequestCode(POPUP_REQUEST_CODE_FAIL_PURCHASE_TICKET)
                .setListener(new IPositiveButtonDialogListener(){
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        // Only a confirmation carrying this dialog's request code opens the star
                        // store; adding the transaction to the back stack lets Back return to this
                        // screen.
                        if (requestCode == POPUP_REQUEST_CODE_FAIL_PURCHASE_TICKET) {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                })
                .show();
    }

    public static SettingAgeFragment newInstance() {
        return new SettingAgeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_interest_details, container, false);

        mInventoryTicketInfo = MediaContentManager.get().getInventoryTicketInfo();
        mTicketShopInfo = MediaContentManager.get().getTicketShopInfo();

        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        mStarCoin = (TextView) view.findViewById(R.id.star_coin);

        TextView separatorTicket = (TextView) view.findViewById(R.id.separator_2);
        separatorTicket.setText(R.string.ticket);

        mTicketList = (ListView) view.findViewById(R.id.ticket_list);

        view.findViewById(R.id.mystar_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarShopClick();
            }
        });

        // The star count is shown at once, before parameters arrive, since it comes from local
        // preferences.
        updateStar();

        // Hides the loader early when the chat service is already ready; the parameter callback
        // hides it again either way.
        if (ChatSoftService.get().isReady()) {
            waitFormView(false);
        }

        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener() {
            @Override
            public void onParseParamsComplete(ParamsApiResponse result) {
                // The callback can arrive after the fragment has left its activity, when
                // getContext would return null, so late results are dropped.
                if (!isAdded()) return;
                // The age map's keys become the options in key-set order; index 0 is the option
                // exempt from the star and ticket check.
                List<String> ageMap = new ArrayList<>(result.getAgeMap().keySet());
                updateRadioGroup(ageMap);

                mTicketAdapter = new TicketAdapter(getContext(), R.layout.list_item_ticket, getListData(mTicketShopInfo, SETTINGS_TYPE));
                mTicketList.setAdapter(mTicketAdapter);

                waitFormView(false);
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PrefsImpl.getPrefs().registerOnPreferenceChangeListener(this);
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.age)));
    }

    @Override
    public void onPause() {
        super.onPause();
        PrefsImpl.getPrefs().unregisterOnPreferenceChangeListener(this);
    }

    /**
     * Any preference key triggers a refresh, not only the star balance.
     */
    @Override
    public void onPreferenceChanged(SharedPreferences preferences, String key) {
        updateStar();
    }

    private void updateRadioGroup(final List<String> ageMap) {
        // Requires ageMap to hold at least one entry, because with no stored choice the first key
        // becomes the default.
        String currentMatchingAge = AloApplicationPrefs.getPrefs().getString("matching_age", "");

        if (TextUtils.isEmpty(currentMatchingAge)) {
            currentMatchingAge = ageMap.get(0);
        }

        for (String age : ageMap) {
            RadioButton radioButton = (RadioButton) getLayoutInflater(getArguments())
                    .inflate(R.layout.list_item_common_radio_row, mRadioGroup, false);
            radioButton.setText(age);
            // Each button's id is its position, so checkedId in the listener doubles as an index
            // into ageMap.
            radioButton.setId(ageMap.indexOf(age));
            mRadioGroup.addView(radioButton);
        }

        // For ["a","b","c"] with "b" stored, button 1 is checked. A stored value absent from the
        // list gives indexOf -1, which clears the selection.
        mRadioGroup.check(ageMap.indexOf(currentMatchingAge));

        // Registered after the initial check, so restoring the saved choice neither runs the star
        // check nor writes the preference.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                long endtime = 0;
                if (!mInventoryTicketInfo.isEmpty() && mInventoryTicketInfo.containsKey(SETTINGS_TYPE))
                    endtime = mInventoryTicketInfo.get(SETTINGS_TYPE);

                int nStar = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);

                // With no positive end time stored there is no ticket, so the setting counts as
                // expired.
                boolean expire = endtime > 0 ? SettingsFragment.isExpireDatetime(endtime) : true;


                // Example: picking option 2 with 3 stars and no ticket shows the dialog and
                // reverts; with 5 stars, or a ticket still in force, "matching_age" becomes
                // ageMap.get(2). Stars are only checked here, never deducted.
                if (checkedId != 0 && nStar < LIMIT_SETTING_STAR && expire) {
                    SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                            .useLightTheme()
                            .setIcon(R.drawable.ico_popheader_alert)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.enoughstar_popup)
                            .setCancelable(true)
                            .setPositiveButtonText(R.string.popup_ok)
                            .setNegativeButtonText(R.string.popup_cancel)
                            .setRequestCode(POPUP_REQUEST_CODE_LIMIT_CHECK)
                            .setListener(new IPositiveButtonDialogListener(){
                                @Override
                                public void onPositiveButtonClicked(int requestCode) {
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }).show();
                    // Reverting to option 0 fires this listener again with checkedId 0, which
                    // takes the else branch and stores the first key, as the next line also does.
                    group.check(0);
                    AloApplicationPrefs.getPrefs().putString("matching_age", ageMap.get(0));
                } else {
                    AloApplicationPrefs.getPrefs().putString("matching_age", ageMap.get(checkedId));
                 }
            }
        });
    }

    public void updateStar() {
        int starCoin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
        mStarCoin.setText(Integer.toString(starCoin));
    }

    /**
     * Unlike the dialogs, this opens the store in the settings content container.
     */
    public void onStarShopClick() {
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content_container, StarStoreFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }
}
