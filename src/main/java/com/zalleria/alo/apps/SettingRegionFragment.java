/*
 * Lets the user pick the matching regions, loaded from server parameters, and stores the choice as
 * a "/"-joined string under the "matching_region" preference. Once the parameters arrive, a
 * PrefsAdapter is built over the region names and pre-checked from the saved string, and a ticket
 * list adapter is filled from the cached ticket shop data. Regions of type "include" are shown as
 * checkboxes and can be combined. Other regions are radio rows that replace the whole selection.
 * Checkbox rows past the second are gated: without at least 5 stars or an unexpired region ticket,
 * the user gets a star-store prompt and the selection falls back to the first region. The star
 * count is shown at the top and refreshed on preference changes while the fragment is resumed.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.google.gson.JsonElement;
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
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SettingRegionFragment extends SettingsParamBasedFragment implements Prefs.OnPreferenceChangeListener {

    private static final String SETTINGS_TYPE = "region";
    private static final String SEPARATOR = "/";
    /**
     * Custom view-type codes returned by getItemViewType to choose between the radio and checkbox
     * row layouts.
     */
    private static final int SETTINGS_DISPLAY_RADIO = 90000;
    private static final int SETTINGS_DISPLAY_CHECKABLE = 90001;

    /**
     * Minimum star balance that unlocks checkbox regions past the second row when no valid ticket
     * exists.
     */
    private static final int LIMIT_SETTING_STAR = 5;

    /**
     * Request codes that tell the dialogs apart. Only the checkbox-row dialog listener checks its
     * code.
     */
    private static final int POPUP_REQUEST_CODE_FAIL_PURCHASE_TICKET = 101;
    private static final int POPUP_REQUEST_CODE_DISPLAY_CHECKABLE = 102;
    private static final int POPUP_REQUEST_CODE_CHECK_EXPIRE = 103;

    /**
     * Server parameters whose region map supplies the row names and each region's "type".
     */
    private ParamsApiResponse mParams;
    private ArrayList<String> mRegionList;
    /**
     * Ticket expiry times keyed by settings type. Only the "region" entry is read here.
     */
    private Map<String, Long> mInventoryTicketInfo;
    private InAppTicketShopApiResponse mTicketShopInfo;
    private TextView mStarCoin;
    private ListView mPrefsList;
    private ListView mTicketList;



    /**
     * The dialog text depends on the ticket length: "1" uses the day-ticket string filled with
     * 200, and "7" uses the week-ticket string filled with 700. For any other value the format
     * stays empty and the message is blank.
     */
    @Override
    public void purchaseTicketFail(InAppTicketShopApiResponse.ProductList product) {
        String popupDescriptionFormat = "";

        if (product.getDays().equals("1")) {
            popupDescriptionFormat = String.format(getString(R.string.preference_regiondayticketenoughstar_popup), 200);
        } else if (product.getDays().equals("7")) {
            popupDescriptionFormat = String.format(getString(R.string.preference_regionweekticketenoughstar_popup), 700);
        }

        // A second formatting pass inserts the price display text. It only changes the message if
        // placeholders are still left after the first pass, since String.format ignores extra
        // arguments.
        final String popupDecrsption = String.format(popupDescriptionFormat, product.getPriceDisplay());

        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .useLightTheme()
                .setIcon(R.drawable.ico_popheader_alert)
                .setTitle(R.string.notice)
                .setMessage(popupDecrsption)
                .setPositiveButtonText(R.string.popup_ok)
                .setNegativeButtonText(R.string.popup_cancel)
                .setRequestCode(POPUP_REQUEST_CODE_FAIL_PURCHASE_TICKET)
                .setListener(new IPositiveButtonDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        // OK sends the user to the star store, with this screen kept on the back
                        // stack.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                .addToBackStack(null)
                                .commit();
                    }
                })
                .show();
    }

    public static SettingRegionFragment newInstance() {
        return new SettingRegionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Ticket data is read from the media manager's cache before the views are built, because
        // both isExpireDateTime and the ticket list depend on it.
        mInventoryTicketInfo = MediaContentManager.get().getInventoryTicketInfo();

        mTicketShopInfo = MediaContentManager.get().getTicketShopInfo();

        View root = inflater.inflate(R.layout.fragment_setting_region, container, false);


        mLoader = (AppCompatImageView) root.findViewById(R.id.loader);
        mStarCoin = (TextView) root.findViewById(R.id.star_coin);
        mPrefsList = (ListView) root.findViewById(R.id.preference_list);
        mTicketList = (ListView) root.findViewById(R.id.ticket_list);

        View starContainer = root.findViewById(R.id.mystar_container);
        starContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarShopClick();
            }
        });

        updateStar();

        // If the service is already ready, the loader is hidden at once. Otherwise it stays up
        // until the parameters callback hides it.
        if (ChatSoftService.get().isReady()) {
            waitFormView(false);
        }

        // Everything that needs region data is built inside this callback, so the lists stay empty
        // until it fires.
        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener() {
            @Override
            public void onParseParamsComplete(ParamsApiResponse result) {
                // The callback can arrive after the fragment is detached, when getContext and the
                // views are no longer usable.
                if (!isAdded()) return;
                mParams = result;
                // mRegionList must be set before loads() runs, because loads() falls back to its
                // first entry.
                mRegionList = new ArrayList<>(mParams.getRegionMap().keySet());
                final PrefsAdapter adapter = new PrefsAdapter(getContext(), R.layout.list_item_country_checkable_row, mRegionList);

                mTicketAdapter = new TicketAdapter(getContext(), R.layout.list_item_ticket, getListData(mTicketShopInfo, SETTINGS_TYPE));

                // Restores saved selections. An "include" region goes through eventCheckBox so it
                // can sit alongside others. Any other saved region is toggled as a single radio
                // choice. A name that is no longer in the region list is ignored.
                for (String selectCountry : loads()) {
                    for (int i = 0; i < mRegionList.size(); i++) {
                        if (mRegionList.get(i).equals(selectCountry)) {

                            if (mParams.getRegionMap().get(selectCountry).getAsJsonObject().get("type").getAsString().equals("include")) {
                                adapter.eventCheckBox(i);
                            } else {
                                adapter.toggleChecked(i);
                            }
                        }
                    }
                }

                mPrefsList.setAdapter(adapter);
                mTicketList.setAdapter(mTicketAdapter);

                // Hides the loader only after both adapters are attached.
                waitFormView(false);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // While resumed, any preference change refreshes the star count. The listener is removed
        // in onPause, so no updates reach a paused fragment.
        PrefsImpl.getPrefs().registerOnPreferenceChangeListener(this);
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.region)));

    }

    @Override
    public void onPause() {
        super.onPause();

        PrefsImpl.getPrefs().unregisterOnPreferenceChangeListener(this);

    }

    /**
     * Reacts to every key, not only "star_coin", and simply rereads the balance.
     */
    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        updateStar();
    }

    /**
     * Returns the saved region names. When nothing is saved yet, the first region becomes the
     * default and is persisted, which requires a non-empty region list. For example, the saved
     * value "A/B" returns {"A", "B"}.
     */
    public String[] loads() {
        String regionChecked = AloApplicationPrefs.getPrefs().getString("matching_region", "");
        if (TextUtils.isEmpty(regionChecked)) {
            String reg = mRegionList.get(0);
            AloApplicationPrefs.getPrefs().putString("matching_region", reg);
            return new String[]{reg};
        } else {
            return regionChecked.split(SEPARATOR);
        }

    }

    /**
     * Joins the names with SEPARATOR and no trailing separator, for example ["A","B","C"] becomes
     * "A/B/C". An empty list gives "".
     */
    public String format(List<String> list) {
        String region = "";

        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                region = String.valueOf(list.get(i));
            } else {
                region += SEPARATOR + String.valueOf(list.get(i));
            }
        }

        return region;
    }


    public void updateStar() {
        // A missing balance counts as 0 stars.
        int coin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
        mStarCoin.setText(Integer.toString(coin));
    }

    /**
     * Opens the star store in the settings content container, with this screen kept on the back
     * stack.
     */
    public void onStarShopClick() {
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content_container, StarStoreFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Keeps the selection state for the region rows. mSelects maps each position to its checked
     * flag, selectCount counts the true entries, and singleSelect is the position last set through
     * toggleChecked, or -1 for none.
     */
    public class PrefsAdapter extends ArrayAdapter<String> {

        Map<Integer, Boolean> mSelects = new Hashtable<>();
        int singleSelect = -1;
        int selectCount = 0;

        public PrefsAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);

            // Every position gets a false entry, so the unboxing reads of mSelects.get(position)
            // in this adapter never see null for a valid row.
            clearSelect();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows whose region type is "include" become checkboxes. Every other type becomes a
            // radio row.
            JsonElement tagType = mParams.getRegionValue((String) getItem(position)).getAsJsonObject().get("type");
            return tagType.getAsString().equals("include") ? SETTINGS_DISPLAY_CHECKABLE : SETTINGS_DISPLAY_RADIO;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so each row's
            // listeners always capture the current position.
            View view = convertView;
            switch (getItemViewType(position)) {
                case SETTINGS_DISPLAY_RADIO :
                    view = getLayoutInflater(getArguments()).inflate(R.layout.list_item_country_radio_row, parent, false);

                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A radio choice is exclusive: it clears all rows, including checked
                            // checkboxes, selects only this one, and persists at once.
                            clearSelect();
                            toggleChecked(position);
                            setPreference();
                        }
                    });

                    RadioButton radioButton = (RadioButton) view.findViewById((R.id.radio_button));

                    radioButton.setText((String) getItem(position));
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearSelect();
                            toggleChecked(position);
                            setPreference();
                        }
                    });

                    // Only ever sets the button to checked. A freshly inflated row starts out
                    // unchecked.
                    boolean isRadioSelection = mSelects.get(position);
                    if (isRadioSelection) {
                        radioButton.setChecked(isRadioSelection);
                    }

                    break;
                case SETTINGS_DISPLAY_CHECKABLE :
                    view = getLayoutInflater(getArguments()).inflate(R.layout.list_item_country_checkable_row, parent, false);

                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int starCoin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
                            // Positions 0 and 1 are always free. For a later row, both a balance
                            // below 5 stars and a missing or expired ticket trigger the prompt.
                            // For example, with 3 stars and no ticket, tapping row 2 shows the
                            // dialog and resets the selection to row 0.
                            if (position > 1 && starCoin < LIMIT_SETTING_STAR  && isExpireDateTime()) {
                                SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                                        .useLightTheme()
                                        .setTitle(R.string.notice)
                                        .setMessage(R.string.enoughstar_popup)
                                        .setPositiveButtonText(R.string.popup_ok)
                                        .setNegativeButtonText(R.string.popup_cancel)
                                        .setRequestCode(POPUP_REQUEST_CODE_DISPLAY_CHECKABLE)
                                        .setListener(new IPositiveButtonDialogListener() {
                                            @Override
                                            public void onPositiveButtonClicked(int requestCode) {
                                                if (requestCode == POPUP_REQUEST_CODE_DISPLAY_CHECKABLE) {
                                                    getFragmentManager().beginTransaction()
                                                            .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                                            .addToBackStack(null)
                                                            .commit();
                                                }
                                            }
                                        })
                                        .setCancelable(true)
                                        .show();
                                // The reset happens right away, not when the dialog closes, so the
                                // saved preference never holds the gated region.
                                clearSelect();
                                toggleChecked(0);
                                setPreference();
                            } else {
                                // The gate was passed, so the row is toggled together with any
                                // other checked regions.
                                eventCheckBox(position);
                                setPreference();
                            }
                        }
                    });

                    CheckBox checkBox = (CheckBox) view.findViewById((R.id.check_box));
                    checkBox.setText((String) getItem(position));

                    // Same gate and fallback as the row click above, but with its own request
                    // code. Its listener does not check that code.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int starCoin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
                            if (position > 1 && starCoin < LIMIT_SETTING_STAR  && isExpireDateTime()) {
                                SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                                        .useLightTheme()
                                        .setTitle(R.string.notice)
                                        .setMessage(R.string.enoughstar_popup)
                                        .setCancelable(true)
                                        .setPositiveButtonText(R.string.popup_ok)
                                        .setNegativeButtonText(R.string.popup_cancel)
                                        .setRequestCode(POPUP_REQUEST_CODE_CHECK_EXPIRE)
                                        .setListener(new IPositiveButtonDialogListener() {
                                            @Override
                                            public void onPositiveButtonClicked(int requestCode) {
                                                getFragmentManager().beginTransaction()
                                                        .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                                        .addToBackStack(null)
                                                        .commit();
                                            }
                                        })
                                        .show();
                                clearSelect();
                                toggleChecked(0);
                                setPreference();
                            } else {
                                eventCheckBox(position);
                                setPreference();
                            }
                        }
                    });

                    boolean isCheckSelection = mSelects.get(position);
                    if (isCheckSelection) {
                        checkBox.setChecked(isCheckSelection);
                    }

                    break;
            }


            return view;
        }

        /**
         * Returns true when the region ticket counts as expired. A missing entry or a stored value
         * of 0 or less is treated as expired. A positive expiry time is judged by
         * SettingsFragment.isExpireDatetime.
         */
        private boolean isExpireDateTime()
        {
            long expireDateTime = 0;
            if (!mInventoryTicketInfo.isEmpty() && mInventoryTicketInfo.containsKey(SETTINGS_TYPE)) {
                expireDateTime = mInventoryTicketInfo.get(SETTINGS_TYPE);
            }

            if (expireDateTime > 0) {
                return SettingsFragment.isExpireDatetime(expireDateTime);
            }

            return true;
        }

        public List<String> getCheckedItems() {
            List<String> items = new ArrayList<>();
            // Depends on the keys running without gaps from 0 to count-1, as clearSelect sets them
            // up. The result follows list order, not the order of clicks.
            for (int index = 0; index < mSelects.size(); index++) {
                if (mSelects.get(index)) {
                    items.add(getItem(index));
                }
            }
            return items;
        }


        /**
         * Flips one row and records it as the current single selection. Callers that want
         * exclusive selection run clearSelect first.
         */
        public void toggleChecked(int position) {

            if (mSelects.get(position)) {
                mSelects.put(position, false);
                selectCount--;
            } else {
                mSelects.put(position, true);
                selectCount++;
            }

            // Remembered so that a later eventCheckBox can clear this radio or default choice.
            singleSelect = position;
            notifyDataSetChanged();

        }

        /**
         * Toggles a checkbox region and then removes any single selection. For example, with row 0
         * as the default (singleSelect 0, count 1), checking row 3 sets count to 2, then clears
         * row 0 and brings count back to 1.
         */
        private void eventCheckBox(int position) {

            if (mSelects.get(position)) {
                mSelects.put(position, false);
                selectCount--;
            } else {
                mSelects.put(position, true);
                selectCount++;
            }

            // Checking a checkbox clears the single (radio) selection
            Boolean singleChecked = mSelects.get(singleSelect);
            // With singleSelect at -1, the lookup returns null and this step is skipped. When the
            // toggled row is itself singleSelect, the flag is already false, so the count is not
            // lowered twice.
            if (singleChecked != null) {
                mSelects.put(singleSelect, false);
                singleSelect = -1;
                if (singleChecked) {
                    selectCount--;
                }
            }

            // At least one region always stays selected: unchecking the last one selects row 0 and
            // persists it.
            if (selectCount == 0) {
                toggleChecked(0);
                setPreference();
            }

            notifyDataSetChanged();
        }

        /**
         * Resets all flags, the count and the single selection.
         */
        private void clearSelect() {
            for (int i = 0; i < getCount(); i++) {
                mSelects.put(i, false);
            }
            selectCount = 0;
            singleSelect = -1;
        }


        /**
         * Writes the checked rows in list order, for example "A/C", to the "matching_region" key
         * that loads() reads back.
         */
        private void setPreference() {
            String region = format(getCheckedItems());
            AloApplicationPrefs.getPrefs().putString("matching_region", region);
        }
    }
}
