/*
 * Shows the matching settings menu: rows come from a string array resource, most rows open a
 * sub-screen, and the row whose text equals the array's second entry embeds a gender radio group
 * built from the service's gender map. The list is attached only once the parameters arrive, since
 * the gender row reads them. Gender choices are written to the "matching_gender" preference;
 * choosing anything but the first gender needs a live gender ticket or at least LIMIT_SETTING_STAR
 * coins, otherwise a dialog offers the star store and the first gender is restored.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.manager.MediaContentManager;
import com.zalleria.alo.model.ParamsApiResponse;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SettingParamsFragment extends Fragment {

    /**
     * Points at the radio group in the most recently built gender row; getView sets it before
     * updateRadioGroup uses it.
     */
    private RadioGroup mRadioGroup;
    private AppCompatImageView mLoader;
    private ListView         mPrefsList;
    private Prefs            prefs;
    private ParamsApiResponse mParams;
    private static final String SETTINGS_TYPE = "gender";
    /**
     * Ticket expiry times by ticket type, read once in onCreateView; the gender listener looks up
     * the SETTINGS_TYPE entry.
     */
    private Map<String, Long> mInventoryTicketInfo;

    public static SettingParamsFragment newInstance() {
        SettingParamsFragment fragment = new SettingParamsFragment();
        return fragment;
    }

    public SettingParamsFragment() {
        prefs = SoftFactory.get().getApplicationPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_params, container, false);

        mInventoryTicketInfo = MediaContentManager.get().getInventoryTicketInfo();
        mLoader = (AppCompatImageView) view.findViewById(R.id.loader);
        mPrefsList = (ListView) view.findViewById(R.id.prefs_list);

        if (ChatSoftService.get().isReady()) {
            waitFormView(false);
        }

        // The list is built only here because the gender row reads mParams; the isAdded check
        // skips the work if the fragment has left its activity.
        ChatSoftService.get().getParameters(new ChatSoftService.OnParseParamsListener() {
            @Override
            public void onParseParamsComplete(ParamsApiResponse params) {
                if (!isAdded()) return;
                mParams = params;
                String[] items = getResources().getStringArray(R.array.settings_params_items);
                ArrayList<String> mData = new ArrayList<String>(Arrays.asList(items));
                mPrefsList.setAdapter(new PrefsAdapter(getContext(), mData));
                waitFormView(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.interest)));
    }

    /**
     * 성별 설정 라디오 그룹을 그려주는 함수.
     *
     * @param items 성별 배열 데이터
     */
    private void updateRadioGroup(List<String> items) {
        // An empty preference falls back to the first gender for display only; nothing is saved
        // until the user picks.
        String currentGenderPref = prefs.getString("matching_gender", "");
        if (TextUtils.isEmpty(currentGenderPref)) {
            currentGenderPref = items.get(0);
        }

        // Each button's id is its index in items, so a checked id maps straight back to a gender
        // with items.get; the keys come from a map key set, so indexOf finds each one's own index.
        for (String key : items) {
            RadioButton row = (RadioButton) getLayoutInflater(getArguments()).inflate(R.layout.list_item_common_radio_row, mRadioGroup, false);
            row.setBackgroundColor(Color.TRANSPARENT);
            row.setText(key);
            row.setId(items.indexOf(key));
            mRadioGroup.addView(row);
        }
        // The listener is attached after this initial check, so restoring the saved choice neither
        // runs the limit check nor rewrites the preference. If the saved gender is not in the
        // list, indexOf gives -1 and check(-1) leaves the group with nothing checked.
        mRadioGroup.check(items.indexOf(currentGenderPref));
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A missing ticket leaves ExpiredTime at 0, which counts as expired; a positive
                // time is passed to SettingsFragment.isExpireDatetime.
                long ExpiredTime = 0;
                if(!mInventoryTicketInfo.isEmpty() && mInventoryTicketInfo.containsKey(SETTINGS_TYPE))
                {
                    ExpiredTime = mInventoryTicketInfo.get(SETTINGS_TYPE);
                }
                int coins = prefs.getInt("star_coin", 0);
                boolean isExpired = ExpiredTime > 0 ? SettingsFragment.isExpireDatetime(ExpiredTime) : true;
                // Index 0 is always allowed. Example: picking index 2 with 3 coins and no gender
                // ticket opens the dialog and snaps back to index 0.
                if(checkedId != 0 && coins < LIMIT_SETTING_STAR && isExpired)
                {
                    SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                            .useLightTheme()
                            .setIcon(R.drawable.ico_popheader_alert)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.enoughstar_popup)
                            .setPositiveButtonText(R.string.popup_ok)
                            .setNegativeButtonText(R.string.popup_cancel)
                            .setCancelable(true)
                            .setRequestCode(POPUP_REQUEST_CODE_LIMIT_STAR)
                            .setListener(new IPositiveButtonDialogListener() {
                                @Override
                                public void onPositiveButtonClicked(int requestCode) {
                                    if (requestCode == POPUP_REQUEST_CODE_LIMIT_STAR) {
                                        FragmentManager manger = getFragmentManager();
                                        manger.beginTransaction()
                                                .replace(R.id.target_fragment_container, StarStoreFragment.newInstance())
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                }
                            })
                            .show();
                    // check(0) fires this listener again with id 0, which takes the else branch
                    // and saves the first gender; the put below writes the same value.
                    group.check(0);
                    prefs.putString("matching_gender", items.get(0));
                }
                else
                {
                    prefs.putString("matching_gender", items.get(checkedId));
                }
            }
        });

    }

    private void waitFormView(boolean flag) {
        Drawable drawable = mLoader.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable anime = (Animatable) drawable;
            if (flag) {
                mLoader.setVisibility(View.VISIBLE);
                anime.start();
            } else {
                anime.stop();
                mLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row indexes in settings_params_items that onClick maps to screens; LIST_ITEM_LIST_GENDER
     * marks the embedded gender row and opens no screen.
     */
    private static final int LIST_ITEM_GENDER = 0;
    private static final int LIST_ITEM_LIST_GENDER = 1;
    private static final int LIST_ITEM_REGION = 2;
    private static final int LIST_ITEM_AGE = 3;
    private static final int LIST_ITEM_INTEREST = 4;
    private static final int LIST_ITEM_LANGUAGE = 5;
    private static final int LIST_ITEM_TICKET_SHOP = 6;

    private static final int POPUP_REQUEST_CODE_LIMIT_STAR = 101;
    private static final int LIMIT_SETTING_STAR = 5;

    /**
     * Each handler swaps a sub-screen into settings_content_container and adds the transaction to
     * the back stack, so Back returns to this menu.
     */
    public void onGenderItemClick()
    {
        FragmentManager manger = getFragmentManager();
        manger.beginTransaction().replace(R.id.settings_content_container, SettingGenderFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    public void onAgeItemClick()
    {
        FragmentManager manger = getFragmentManager();
        manger.beginTransaction().replace(R.id.settings_content_container, SettingAgeFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    public void onRegionItemClick()
    {
        FragmentManager manger = getFragmentManager();
        manger.beginTransaction().replace(R.id.settings_content_container, SettingRegionFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    public void onInterestItemClick()
    {
        FragmentManager manger = getFragmentManager();
        manger.beginTransaction().replace(R.id.settings_content_container, SettingInterestsFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    public void onLanguageItemClick()
    {
        FragmentManager manger = getFragmentManager();
        manger.beginTransaction().replace(R.id.settings_content_container, SettingLanguageFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    public void onTicketShopItemClick()
    {
        FragmentManager manger = getFragmentManager();
        manger.beginTransaction().replace(R.id.settings_content_container, TicketStoreFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    public class PrefsAdapter extends ArrayAdapter<String> implements View.OnClickListener{
        ArrayList<String> mData;

        public PrefsAdapter(Context context, ArrayList<String> list){
            super(context, R.layout.list_item_params_row, list);
            mData = list;
        }

        /**
         * Compares by text, so any row equal to the second array entry gets the group layout;
         * layout ids double as the view type values.
         */
        @Override
        public int getItemViewType(int position) {
            String key = getItem(position);
            if(key.equals(mData.get(LIST_ITEM_LIST_GENDER)))
            {
                return R.layout.list_item_params_group;
            }
            return R.layout.list_item_params_row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            String key = getItem(position);
            switch(getItemViewType(position)) {
                case R.layout.list_item_params_group:
                    // Rows are inflated fresh on every call, so the gender row rebuilds its
                    // buttons from the gender map each time it is shown.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_params_group, parent, false);
                    mRadioGroup = (RadioGroup) view.findViewById(R.id.gender_radio_group);
                    ArrayList<String> keyList = new ArrayList<String>(mParams.getGenderMap().keySet());
                    updateRadioGroup(keyList);
                    break;

                default:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_params_row, parent, false);
                    ((TextView) view.findViewById(R.id.item_id)).setText(key);
                    break;
            }

            // The position is stored as the tag so the shared onClick knows which row was tapped.
            view.setTag(position);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View view) {
            // Tags are Integers and are unboxed here; positions with no case, including the gender
            // row at 1, do nothing.
            int pos = (int)view.getTag();
            switch (pos) {
                case LIST_ITEM_GENDER:
                    onGenderItemClick();
                    break;
                case LIST_ITEM_REGION:
                    onRegionItemClick();
                    break;
                case LIST_ITEM_AGE:
                    onAgeItemClick();
                    break;
                case LIST_ITEM_INTEREST:
                    onInterestItemClick();
                    break;
                case LIST_ITEM_LANGUAGE:
                    onLanguageItemClick();
                    break;
                case LIST_ITEM_TICKET_SHOP:
                    onTicketShopItemClick();
                    break;
                default:
                    break;
            }
        }

    }
}
